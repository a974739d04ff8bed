/*
 * Tests TableView and the column, join and field classes it is built from, against a MariaDB
 * database. setUp fills a cities table and a one-row regions table. Each test then builds views
 * from mock request parameters and checks the rows, counts, paging and URLs they give. Column
 * names act as filters, while page, pagesize, sort, where, join, groupBy and unfilter steer the
 * query. testMatchingSql and testJoinsAndFields call the column, join and field classes directly
 * to pin down the SQL fragments views are made of.
 */
package org.zenrolix.db.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.mock.web.MockHttpServletRequest;
import org.zenrolix.MariaDbTestCase;
import org.zenrolix.db.column.BooleanColumn;
import org.zenrolix.db.column.Column;
import org.zenrolix.db.column.EnumeratedColumn;
import org.zenrolix.db.column.HiddenColumn;
import org.zenrolix.db.column.IntegerColumn;
import org.zenrolix.db.column.StringColumn;
import org.zenrolix.db.field.LiteralField;
import org.zenrolix.db.field.RenamedField;
import org.zenrolix.db.generic.GenericTable;
import org.zenrolix.db.generic.Join;
import org.zenrolix.db.generic.LeftJoin;
import org.zenrolix.db.generic.StraightJoin;
import org.zenrolix.db.model.WritableModel;

public class TableViewTest extends MariaDbTestCase
{
	/**
	 * Rebuilt by setUp; testFiltersWhereJoinsAndUnfilter adds a join to it, which also applies to
	 * every view it gets from this table afterwards.
	 */
	private GenericTable m_Cities;
	
	protected void setUp() throws Exception
	{
		super.setUp();
		createTable("cities", "ID INT AUTO_INCREMENT PRIMARY KEY, " +
			"name VARCHAR(20), population INT, capital TINYINT(1), region VARCHAR(10)");
		createTable("regions", "ID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(10)");
		m_Cities = new GenericTable(m_DB, "cities", new Column[] {
			new IntegerColumn("ID", "ID"),
			new StringColumn("name", "Name"),
			new IntegerColumn("population", "Population"),
			new BooleanColumn("capital", "Capital"),
			new EnumeratedColumn("region", "Region", 
				Arrays.asList(new String[] {"north", "south"}))
		});
		
		// saved in reverse, so that the ID order is not the name order
		String[] names = {"Hull", "Goole", "Fife", "Ely", "Derby", "Cork", "Bath", "Ayr"};
		// Five cities are north (Hull, Goole, Ely, Cork, Ayr) and three are south (Fife, Derby,
		// Bath). The regions table below holds only a north row, so an inner join on region keeps
		// five rows and a left join keeps all eight.
		String[] regions = {"north", "north", "south", "north", "south", "north", "south", "north"};
		for (int i = 0; i < names.length; i++)
		{
			WritableModel row = m_Cities.newRow();
			row.set("name", names[i]);
			// Populations run from 10 for Hull up to 80 for Ayr, so Cork, the only capital, has
			// 60.
			row.set("population", "" + (i + 1) * 10);
			row.set("capital", names[i].equals("Cork") ? "1" : "0");
			row.set("region", regions[i]);
			row.save();
		}
		
		WritableModel north = new GenericTable(m_DB, "regions", 
			new String[] {"ID", "name"}).newRow();
		north.set("name", "north");
		north.save();
	}
	
	private MockHttpServletRequest request(String[] parameters)
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServletPath("/app/cities.jsp");
		request.setRequestURI("/app/cities.jsp");
		// Parameters come as name, value pairs, so an odd-length array throws
		// ArrayIndexOutOfBoundsException on its last name. A repeated name, as with two joins, is
		// added as a further value.
		for (int i = 0; i < parameters.length; i += 2)
			request.addParameter(parameters[i], parameters[i + 1]);
		return request;
	}
	
	private List names(TableView.TableIterator rows) throws Exception
	{
		List names = new ArrayList();
		// Advances the iterator to its end, collecting the name column of each row in order.
		while (rows.next())
			names.add(rows.getString("name"));
		return names;
	}
	
	public void testListing() throws Exception
	{
		TableView view = m_Cities.getView(request(new String[] {
			"page", "2", "pagesize", "2", "sort", "name", "region", "north"}));
		TableView.TableIterator rows = view.iterator();
		
		// North cities by name are Ayr, Cork, Ely, Goole, Hull. size counts all five matches,
		// while page 2 of size 2 holds rows 3 and 4 (numbered from 1), which leaves only Hull for
		// the next page.
		assertEquals(5, rows.size());
		assertEquals(3, rows.firstRowNum());
		assertEquals(4, rows.lastRowNum());
		assertTrue(rows.hasMoreRows());
		assertEquals(1, rows.getNextPageSize());
		// The expected URLs list parameters in alphabetical order and write & as &amp;, and the
		// sort link keeps the current page.
		assertEquals("cities.jsp?page=3&amp;pagesize=2&amp;region=north&amp;sort=name",
			rows.getNextPageUrl());
		assertEquals("cities.jsp?page=2&amp;pagesize=2&amp;region=north&amp;sort=population",
			view.getSortUri("population"));
		assertEquals(Arrays.asList(new String[] {"Ely", "Goole"}), names(rows));
		
		// "<D" keeps names before D (Ayr, Bath, Cork), and capital=1 then leaves only Cork.
		rows = m_Cities.getView(request(new String[] {
			"capital", "1", "name", "<D"})).iterator();
		assertTrue(rows.next());
		assertEquals("Cork", rows.getString("name"));
		assertEquals("Cork", rows.getHtml("name"));
		assertEquals(60, rows.getInt("population"));
		assertTrue(rows.getBoolean("capital"));
		assertFalse(rows.next());
		// With nothing after the last row, the next page size is 0.
		assertFalse(rows.hasMoreRows());
		assertEquals(0, rows.getNextPageSize());
	}
	
	public void testMatchingSql()
	{
		Column hidden = new HiddenColumn("name", "Name");
		// The operator is read off the front of the value and spaces after it are dropped. Text is
		// double-quoted with embedded quotes backslash-escaped, bare text becomes a substring
		// LIKE, and an empty value gives no condition.
		assertEquals("name <= \"b\"", hidden.getMatchingSql("<=b"));
		assertEquals("name > \"a\\\"b\"", hidden.getMatchingSql("> a\"b"));
		assertEquals("name IS NULL", hidden.getMatchingSql("NULL"));
		assertEquals("name IS NOT NULL", hidden.getMatchingSql("NOT NULL"));
		assertEquals("name LIKE \"%ab%\"", hidden.getMatchingSql("ab"));
		assertNull(hidden.getMatchingSql(""));
		
		// Integer and boolean columns trim the value, and they give null, meaning no filter, for
		// input they can't read.
		assertEquals("age = 42", new IntegerColumn("age", "Age").getMatchingSql(" 42"));
		assertNull(new IntegerColumn("age", "Age").getMatchingSql("abc"));
		assertEquals("capital = 0", new BooleanColumn("capital", "C").getMatchingSql("0"));
		assertNull(new BooleanColumn("capital", "C").getMatchingSql("yes"));
		
		Column region = new EnumeratedColumn("region", "Region", 
			Arrays.asList(new String[] {"north", "south"}));
		// The enumerated column treats "-- Any --" as no filter but an empty value as IS NULL,
		// with a trailing space, and it single-quotes its values.
		assertNull(region.getMatchingSql("-- Any --"));
		assertEquals("region IS NULL ", region.getMatchingSql(""));
		assertEquals("region = 'o\\'k'", region.getMatchingSql("o'k"));
	}
	
	public void testFiltersWhereJoinsAndUnfilter() throws Exception
	{
		String[] parameters = {"name", "o", "region", "north", 
			"where", "population > 10", "join", "regions:regions.name = cities.region",
			"sort", "name"};
		TableView.TableIterator rows = m_Cities.getView(request(parameters)).iterator();
		// Among north cities only Goole and Cork contain "o", and both exceed population 10. The
		// batch query holds the column filters prefixed with the table name, plus the raw where
		// clause, but not the join.
		assertEquals(Arrays.asList(new String[] {"Cork", "Goole"}), names(rows));
		assertEquals("cities.name LIKE \"%o%\" AND cities.region = 'north' AND population > 10",
			rows.getBatchQuery());
		
		MockHttpServletRequest request = request(parameters);
		request.addParameter("unfilter", "1");
		request.addParameter("groupBy", "region");
		rows = m_Cities.getView(request).iterator();
		// unfilter drops the filters, the where clause, the join and groupBy, so all eight rows
		// come back rather than the five the inner join would leave.
		assertEquals(8, rows.size());
		assertNull(rows.getBatchQuery());
		assertNull(rows.getGroupBy());
		
		rows = m_Cities.getView(request(new String[] {
			"join", ">regions:regions.name = cities.region"})).iterator();
		// A leading > makes a left join, so all eight rows stay and the south cities, which have
		// no region row, get a NULL regions.name.
		assertEquals(8, rows.size());
		rows = m_Cities.getView(request(new String[] {"sort", "name", "where", "regions.name IS NULL",
			"join", ">regions:regions.name = cities.region"})).iterator();
		assertEquals(Arrays.asList(new String[] {"Bath", "Derby", "Fife"}), names(rows));
		rows = m_Cities.getView(request(new String[] {
			"join", "regions:regions.name = cities.region"})).iterator();
		// Without >, the join is inner and keeps only the five north cities.
		assertEquals(5, rows.size());
		rows = m_Cities.getView(request(new String[] {"groupBy", "region"})).iterator();
		// Grouping by region yields one row per region, north and south.
		assertEquals(2, names(rows).size());
		rows = m_Cities.getView(request(new String[] {
			"region", "north", "join", "cities AS c2:c2.ID = cities.ID"})).iterator();
		assertEquals(5, rows.size());
		
		// A join added to the table combines with request joins: getJoinStrings lists the request
		// join first, and the inner regions join limits the count to five.
		m_Cities.join(new StraightJoin("regions", "regions.name = cities.region"));
		TableView view = m_Cities.getView(request(new String[] {
			"join", ">regions AS r:r.ID = cities.ID"}));
		assertEquals(Arrays.asList(new String[] {">regions AS r:r.ID = cities.ID",
			"regions:regions.name = cities.region"}), view.getJoinStrings());
		assertEquals(5, view.iterator().size());
	}
	
	public void testSortLinksAndKeys() throws Exception
	{
		MockHttpServletRequest request = request(new String[] {
			"join", "regions:regions.name = cities.region", "join", ">regions AS r:r.ID = cities.ID"});
		// Join values are URL-encoded in the sort link (: as %3A, = as %3D, > as %3E, spaces as +)
		// and keep their request order.
		assertEquals("cities.jsp?join=regions%3Aregions.name+%3D+cities.region" +
			"&amp;join=%3Eregions+AS+r%3Ar.ID+%3D+cities.ID&amp;sort=name",
			m_Cities.getView(request).getSortUri("name"));
		
		createTable("codes", "code INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(10)");
		// b is inserted before a, so key order is the reverse of name order.
		m_Connection.createStatement().execute("INSERT INTO codes (name) VALUES ('b'), ('a')");
		GenericTable codes = new GenericTable(m_DB, "codes", 
			new Column[] {new StringColumn("name", "Name")})
		{
			// The key column is code rather than ID, and sorting by name must still return a and
			// then b.
			public String getPrimaryKey()
			{
				return "code";
			}
		};
		assertEquals(Arrays.asList(new String[] {"a", "b"}), 
			names(codes.getView(request(new String[] {"sort", "name"})).iterator()));
	}
	
	public void testJoinsAndFields() throws Exception
	{
		// With no prefix the parameter gives a StraightJoin; the table name ends at the first
		// colon and the rest is the ON condition.
		Join straight = Join.getParameterJoin("regions:regions.name = cities.region");
		assertTrue(straight instanceof StraightJoin);
		assertEquals("STRAIGHT_JOIN regions ON regions.name = cities.region", 
			straight.getJoinSQL());
		assertEquals("regions:regions.name = cities.region", straight.getJoinParameter());
		
		// Only the first colon separates table from condition, so b:c stays in the condition, and
		// getJoinParameter gives back the input string.
		Join left = Join.getParameterJoin(">regions:a = b:c");
		assertTrue(left instanceof LeftJoin);
		assertEquals("LEFT JOIN regions ON a = b:c", left.getJoinSQL());
		assertEquals(">regions:a = b:c", left.getJoinParameter());
		// A null array gives an empty list rather than an error.
		assertEquals(0, Join.getParameterJoins(null).size());
		
		List joins = Join.getParameterJoins(new String[] {
			"regions:regions.name = cities.region"});
		// The inner regions join keeps the five north cities.
		assertEquals(5, m_Cities.query().join(joins).find().size());
		
		assertEquals("cities.name", new LiteralField("cities.name").toString());
		assertEquals("cities.name", new LiteralField("cities.name").getResultName());
		// A RenamedField renders as an AS alias and is named by that alias in results, whereas a
		// LiteralField is named by its own text.
		RenamedField renamed = new RenamedField("regions.name", "regionName");
		assertEquals("regions.name AS regionName", renamed.toString());
		assertEquals("regionName", renamed.getResultName());
	}
}
