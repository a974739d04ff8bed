/*
 * Tests the relation helpers against companies and employees tables, where employees.companyID
 * holds a company's ID. BelongsTo resolves one employee's company, HasMany lists and saves or
 * destroys a company's employees, and HasManyThrough keeps tag ids in a link table and is edited
 * through a HasManyColumn's select-table control. The last test wraps a GenericTable in a
 * DelegatingModelBase subclass and checks that rows, lookups and errors pass through the wrapper.
 */
package org.zenrolix.db;

import com.qwirx.db.DatabaseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.mock.web.MockHttpServletRequest;
import org.zenrolix.MariaDbTestCase;
import org.zenrolix.db.column.Column;
import org.zenrolix.db.column.HasManyColumn;
import org.zenrolix.db.column.IntegerColumn;
import org.zenrolix.db.column.StringColumn;
import org.zenrolix.db.field.RenamedField;
import org.zenrolix.db.generic.BelongsTo;
import org.zenrolix.db.generic.DelegatingModelBase;
import org.zenrolix.db.generic.GenericTable;
import org.zenrolix.db.generic.HasMany;
import org.zenrolix.db.generic.HasManyThrough;
import org.zenrolix.db.model.LinkedCollection;
import org.zenrolix.db.model.ReadableModel;
import org.zenrolix.db.model.WritableModel;
import org.zenrolix.web.utils.EditField;
import org.zenrolix.web.utils.HtmlIterator;

public class RelationsTest extends MariaDbTestCase
{
	private GenericTable m_Companies;
	private GenericTable m_Employees;
	
	protected void setUp() throws Exception
	{
		super.setUp();
		createTable("companies", "ID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40)");
		createTable("employees", "ID INT AUTO_INCREMENT PRIMARY KEY, " +
			"name VARCHAR(40), companyID INT");
		m_Companies = new GenericTable(m_DB, "companies", new String[] {"ID", "name"});
		m_Employees = new GenericTable(m_DB, "employees", 
			new String[] {"ID", "name", "companyID"});
	}
	
	private WritableModel save(GenericTable table, String name, Object companyID)
		throws Exception
	{
		WritableModel row = table.newRow();
		row.set("name", name);
		// The ID is stored as a string, and companies get no companyID, which leaves that field
		// unset.
		if (companyID != null) row.set("companyID", companyID.toString());
		row.save();
		return row;
	}
	
	private static List names(List rows)
	{
		List names = new ArrayList();
		for (Iterator i = rows.iterator(); i.hasNext(); )
			names.add(((ReadableModel)i.next()).get("name"));
		// Sorting makes the comparisons independent of database row order.
		Collections.sort(names);
		return names;
	}
	
	public void testBelongsTo() throws Exception
	{
		WritableModel acme = save(m_Companies, "Acme", null);
		save(m_Companies, "Zeta", null);
		WritableModel ann = save(m_Employees, "Ann", acme.get("ID"));
		
		// Resolves the company through Ann's companyID value.
		BelongsTo company = new BelongsTo(ann, m_Companies, "companyID");
		assertEquals("Acme", company.get().get("name"));
		assertEquals("companies", company.newRow().getTable());
		// The relation's newRow is an unsaved companies row with no ID yet.
		assertNull(company.newRow().get("ID"));
		
		// Clearing companyID in memory, without saving, is enough for get() to return null.
		ann.set("companyID", null);
		assertNull(company.get());
	}
	
	public void testHasMany() throws Exception
	{
		WritableModel acme = save(m_Companies, "Acme", null);
		WritableModel zeta = save(m_Companies, "Zeta", null);
		save(m_Employees, "Ann", acme.get("ID"));
		save(m_Employees, "Bob", acme.get("ID"));
		save(m_Employees, "Cy", zeta.get("ID"));
		
		// The employees table is supplied through a lambda rather than passed directly.
		HasMany staff = new HasMany(acme, () -> m_Employees, "companyID");
		assertEquals(Arrays.asList(new String[] {"Ann", "Bob"}), names(staff.findAll()));
		
		((WritableModel)staff.findAll().get(0)).set("name", "Anna");
		((GenericTable)acme).addDependentCollection(staff);
		((GenericTable)acme).saveDependentRecords();
		// saveDependentRecords wrote Ann's rename through the registered staff collection.
		assertEquals(Arrays.asList(new String[] {"Anna", "Bob"}), 
			names(m_Employees.query().where("companyID = " + acme.get("ID")).find()));
		
		// With staff registered as a dependent collection, destroying Acme also removes Ann and
		// Bob, and leaves Cy and Zeta in place.
		acme.destroy();
		assertEquals(Arrays.asList(new String[] {"Cy"}), names(m_Employees.query().find()));
		assertEquals(Arrays.asList(new String[] {"Zeta"}), names(m_Companies.query().find()));
		
		HasMany zetaStaff = new HasMany(zeta, () -> m_Employees, "companyID");
		// Destroying the relation deletes Zeta's only employee, Cy, which empties the table.
		zetaStaff.destroy();
		assertEquals(0, m_Employees.query().find().size());
	}
	
	public void testHasManyThrough() throws Exception
	{
		// Link table with one column for the company's ID and one for the tag's ID.
		createTable("companytags", "companiesID INT, tagsID INT");
		List choices = Arrays.asList(new Object[] {
			new String[] {"1", "red"}, new String[] {"2", "green"}, 
			new String[] {"3", "blue"}});
		WritableModel acme = save(m_Companies, "Acme", null);
		
		HasManyThrough tags = new HasManyThrough(acme, "companytags", "tags", 
			choices, new Column[0]);
		// A new relation on a company without links has no ids.
		assertEquals(Collections.EMPTY_LIST, tags.ids());
		tags.setByIds(new String[] {"1", "2"});
		tags.save();
		
		// cleanCopy reads the links back from the database, which proves that save stored ids 1
		// and 2.
		tags = tags.cleanCopy(acme);
		assertEquals(Arrays.asList(new String[] {"1", "2"}), tags.ids());
		
		HasManyColumn column = new HasManyColumn("tags", "Tags", tags);
		GenericTable companies = new GenericTable(m_DB, "companies", new Column[] {
			new IntegerColumn("ID", "ID"), new StringColumn("name", "Name"), column});
		int id = ((Integer)acme.get("ID")).intValue();
		String html = column.getEditControl(companies.find(id), 
			new EditField(new MockHttpServletRequest())).toString();
		HtmlIterator i = new HtmlIterator(html);
		// The expected sequence follows FormControl's select table: an empty hidden "tags" input,
		// then hidden old id, label and delete box for each selected id, then the enable box and
		// the "_add" select with nothing selected.
		i.assertInput("tags", "");
		i.assertInput("tags_old", "1");
		i.assertText("red");
		i.assertInput("tags_del", "1");
		i.assertInput("tags_old", "2");
		i.assertText("green");
		i.assertInput("tags_del", "2");
		i.assertInput("tags_en", "1");
		i.assertSelectFromList("tags_add", (String)null, choices, false, 0);
		
		// the user ticks red's delete box and adds blue
		MockHttpServletRequest request = new MockHttpServletRequest();
		// Old ids 1 and 2, with 1 ticked for deletion and 3 added, should leave 2 and 3.
		request.addParameter("tags_old", new String[] {"1", "2"});
		request.addParameter("tags_del", "1");
		request.addParameter("tags_en", "1");
		request.addParameter("tags_add", "3");
		tags.setFromSelectTable(request);
		tags.save();
		assertEquals(Arrays.asList(new String[] {"2", "3"}), 
			tags.cleanCopy(acme).ids());
		
		// Removes every link row of this company.
		tags.delete(id);
		assertEquals(Collections.EMPTY_LIST, tags.cleanCopy(acme).ids());
	}
	
	/** A model of the employees, as a web app would write it. */
	private class Employee extends DelegatingModelBase
	{
		/**
		 * Kept as a GenericTable so newRow can call the inner table's newRow.
		 */
		private GenericTable m_Inner;
		
		Employee(GenericTable inner)
		{
			super(inner);
			m_Inner = inner;
		}
		
		/**
		 * Wraps the inner table's new row, so rows made through an Employee are Employees too.
		 */
		public WritableModel newRow()
		{
			return new Employee((GenericTable)m_Inner.newRow());
		}
	}
	
	public void testDelegatingModel() throws Exception
	{
		WritableModel acme = save(m_Companies, "Acme", null);
		// Adds companyName as a read-only linked field, filled by a LEFT JOIN to companies.
		Column company = new IntegerColumn("companyID", "Company")
		{
			public List getLinkedFieldNames()
			{
				return Arrays.asList(new Object[] {
					new RenamedField("companies.name", "companyName")});
			}
			
			public String getAdditionalJoinSQL()
			{
				return "LEFT JOIN companies ON companies.ID = employees.companyID";
			}
		};
		Employee employees = new Employee(new GenericTable(m_DB, "employees",
			new Column[] {new IntegerColumn("ID", "ID"), 
				new StringColumn("name", "Name"), company}));
		
		final List saved = new ArrayList();
		WritableModel ann = employees.newRow();
		((Employee)ann).addDependentCollection(new LinkedCollection()
		{
			public List findAll() { return saved; }
			public Iterator iterator() { return saved.iterator(); }
			public void save() { saved.add("saved"); }
			public void destroy() { }
		});
		ann.set("name", "Ann");
		ann.set("companyID", "x");
		// An invalid companyID makes save return null, and the dependent collection is not saved.
		assertNull(ann.save());
		assertEquals("Company is not valid", ann.getErrorHtml());
		assertEquals(0, saved.size());
		
		ann.set("companyID", acme.get("ID").toString());
		// A valid save also saves the dependent collection exactly once.
		assertNotNull(ann.save());
		assertEquals(1, saved.size());
		
		int id = ((Integer)ann.get("ID")).intValue();
		ReadableModel found = employees.find(id);
		assertTrue(found instanceof Employee);
		// companyName comes from the join that the column adds.
		assertEquals("Acme", found.get("companyName"));
		assertTrue(employees.findFirst("employees.name = 'Ann'") instanceof Employee);
		assertTrue(employees.findAll(employees.query()).get(0) instanceof Employee);
		
		// Linked fields are read-only, so writing one throws IllegalArgumentException naming the
		// field.
		try
		{
			((WritableModel)found).set("companyName", "Zeta");
			fail("wrote a read-only field");
		}
		catch (IllegalArgumentException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith(
				"Cannot write to read-only field companyName in "));
		}
		try
		{
			// Reading a field that no column or linked field provides throws
			// IllegalArgumentException.
			found.get("salary");
			fail("read an unknown field");
		}
		catch (IllegalArgumentException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith(
				"No such field salary in "));
		}
	}
}
