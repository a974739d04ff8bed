/*
 * Runs GenericTable against a live database table named people, which setUp drops and recreates
 * for each test. The tests cover saving, finding, updating and deleting rows, the query builder,
 * form input with validation, save errors reported as HTML, batch updates, and cloning versus
 * copying a row. Most tests use m_People, which is built from typed columns. The first test builds
 * a second GenericTable over the same table from plain field names.
 */
package org.zenrolix.db;

import com.qwirx.db.DatabaseException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;
import org.zenrolix.MariaDbTestCase;
import org.zenrolix.db.column.Column;
import org.zenrolix.db.column.BooleanColumn;
import org.zenrolix.db.column.EnumeratedColumn;
import org.zenrolix.db.column.IntegerColumn;
import org.zenrolix.db.column.StringColumn;
import org.zenrolix.db.generic.GenericTable;
import org.zenrolix.db.generic.RecordNotFoundException;
import org.zenrolix.db.model.ReadableModel;
import org.zenrolix.db.model.ResultIterator;
import org.zenrolix.db.model.WritableModel;

public class GenericTableTest extends MariaDbTestCase
{
	private GenericTable m_People;
	
	protected void setUp() throws Exception
	{
		super.setUp();
		// The UNIQUE name and the ten-character limit give testSaveErrors its duplicate-entry and
		// too-long failures.
		createTable("people", "ID INT AUTO_INCREMENT PRIMARY KEY, " +
			"name VARCHAR(10) UNIQUE, age INT, kind VARCHAR(10), " +
			"active TINYINT(1)");
		m_People = new GenericTable(m_DB, "people", new Column[] {
			new IntegerColumn("ID", "ID"),
			new StringColumn("name", "Name"),
			new IntegerColumn("age", "Age"),
			new EnumeratedColumn("kind", "Kind", Arrays.asList(
				new String[] {"staff", "guest"})),
			new BooleanColumn("active", "Active")
		});
	}
	
	private WritableModel save(String name, Object age) throws Exception
	{
		WritableModel row = m_People.newRow();
		row.set("name", name);
		row.set("age", age);
		// A null result from save() signals failure; the row's error HTML becomes the assertion
		// message.
		assertNotNull(row.getErrorHtml(), row.save());
		return row;
	}
	
	private static int id(ReadableModel row)
	{
		// The ID is read back as an Integer.
		return ((Integer)row.get("ID")).intValue();
	}
	
	private List names(List rows)
	{
		List names = new java.util.ArrayList();
		for (int i = 0; i < rows.size(); i++)
			names.add(((ReadableModel)rows.get(i)).get("name"));
		return names;
	}
	
	public void testSaveFindUpdateDestroy() throws Exception
	{
		// A table made from field names alone still reads age back as Integer 30 after it was set
		// as the string "30".
		GenericTable people = new GenericTable(m_DB, "people", 
			new String[] {"ID", "name", "age", "kind", "active"});
		WritableModel row = people.newRow();
		row.set("name", "Ann");
		row.set("age", "30");
		row.save();
		int id = id(row);
		
		ReadableModel found = people.find(id);
		assertEquals("Ann", found.get("name"));
		assertEquals(Integer.valueOf(30), found.get("age"));
		
		row.set("name", "Anna");
		row.save();
		assertEquals("Anna", people.find(id).get("name"));
		assertEquals(1, people.query().find().size());
		assertEquals("Anna", people.findFirst("age = 30").get("name"));
		// findFirst returns null when nothing matches, whereas query().first() throws
		// RecordNotFoundException, as testQueries shows.
		assertNull(people.findFirst("age = 31"));
		
		row.destroy();
		try
		{
			people.find(id);
			fail("found a destroyed row");
		}
		catch (RecordNotFoundException e)
		{
			// The exception carries the ID that was looked up.
			assertEquals(id, e.getUniqueID());
		}
		
		// The row is saved through m_People and deleted through people; both act on the same
		// table.
		WritableModel other = save("Bob", "40");
		people.delete(id(other));
		assertEquals(0, people.query().find().size());
	}
	
	public void testQueries() throws Exception
	{
		WritableModel ann = save("Ann", "30");
		WritableModel bob = save("Bob", "40");
		save("Cy", "40");
		
		// Bob and Cy are both 40, and the DESC order puts Cy first.
		assertEquals(Arrays.asList(new String[] {"Cy", "Bob"}), names(
			m_People.query().where("age = 40").orderBy("name DESC").find()));
		// ID 99 matches no row, and the where clause drops Bob, which leaves only Ann.
		assertEquals(Arrays.asList(new String[] {"Ann"}), names(
			m_People.query().where("name <> 'Bob'")
			.in("ID", Arrays.asList(new Object[] {ann.get("ID"), bob.get("ID"), 99}))
			.orderBy("name").find()));
		// An empty in() list matches no rows rather than all of them.
		assertEquals(0, m_People.query().in("ID", new java.util.ArrayList()).find().size());
		// Ages 30, 40 and 40 form two groups.
		assertEquals(2, m_People.query().groupBy("age").find().size());
		// Only Ann, aged 30, has a row named Cy with a greater age; Bob has the same age as Cy, so
		// he does not match.
		assertEquals("Ann", m_People.query()
			.join("STRAIGHT_JOIN people AS older ON older.age > people.age")
			.where("older.name = 'Cy'").first().get("name"));
		
		ResultIterator rows = m_People.query().orderBy("name").iterator();
		assertEquals("Ann", rows.next().get("name"));
		assertEquals("Bob", rows.next().get("name"));
		assertEquals("Cy", rows.next().get("name"));
		// The iterator returns null after the last row instead of throwing.
		assertNull(rows.next());
		
		// Deleting through the query removes both rows aged 40.
		m_People.query().where("age = 40").delete();
		assertEquals(Arrays.asList(new String[] {"Ann"}), names(m_People.query().find()));
		try
		{
			// first() throws when no row matches, and the exception carries the table name.
			m_People.query().where("age = 40").first();
			fail("first() found a deleted row");
		}
		catch (RecordNotFoundException e)
		{
			assertEquals("people", e.getTableName());
		}
	}
	
	public void testFormInputAndValidation() throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("name", "Ann");
		request.addParameter("age", "abc");
		request.addParameter("kind", "staff");
		request.addParameter("submit", "Save");
		
		WritableModel row = m_People.newRow();
		// With true, parameters that no column uses, such as "submit", are accepted; the call with
		// false below throws, naming that parameter.
		row.set(request.getParameterMap(), true);
		assertEquals("Ann", row.get("name"));
		assertFalse(row.isValid());
		// "abc" fails the integer column, and the message uses the column's label "Age".
		assertEquals("Age is not valid", row.getErrorHtml());
		
		row.set("age", "31");
		assertTrue(row.isValid());
		assertNull(row.getErrorHtml());
		// A null kind fails as required, and "boss", which is not in the enumerated list, fails as
		// not valid.
		row.set("kind", null);
		assertFalse(row.isValid());
		assertEquals("Kind is required", row.getErrorHtml());
		row.set("kind", "boss");
		assertFalse(row.isValid());
		assertEquals("Kind is not valid", row.getErrorHtml());
		row.set("kind", "guest");
		// The string "true" is rejected for the boolean column, while Boolean.TRUE is accepted.
		row.set("active", "true");
		assertFalse(row.isValid());
		row.set("active", Boolean.TRUE);
		assertTrue(row.isValid());
		
		try
		{
			m_People.newRow().set(request.getParameterMap(), false);
			fail("took a parameter that no column uses");
		}
		catch (IllegalArgumentException e)
		{
			assertTrue(e.getMessage(), e.getMessage().indexOf("submit") >= 0);
		}
		try
		{
			row.set("colour", "red");
			fail("set an unknown field");
		}
		catch (IllegalArgumentException e)
		{
			// This message differs in form from the one that setDefaults gives below.
			assertEquals("No such field colour in people", e.getMessage());
		}
		
		Map defaults = new HashMap();
		defaults.put("kind", "staff");
		row.setDefaults(defaults);
		assertEquals("staff", row.get("kind"));
		defaults.put("colour", "red");
		try
		{
			row.setDefaults(defaults);
			fail("took a default for an unknown field");
		}
		catch (IllegalArgumentException e)
		{
			assertEquals("No such field: colour", e.getMessage());
		}
	}
	
	public void testSaveErrors() throws Exception
	{
		// The name contains markup, so the duplicate error below must show it entity-escaped.
		save("<i>Ann</i>", "30");
		
		WritableModel duplicate = m_People.newRow();
		duplicate.set("name", "<i>Ann</i>");
		assertNull(duplicate.save());
		assertTrue(duplicate.getErrorHtml(), 
			duplicate.getErrorHtml().indexOf("Duplicate entry '&lt;i&gt;Ann") >= 0);
		// A failed insert leaves the row's ID null.
		assertNull(duplicate.get("ID"));
		
		WritableModel tooLong = m_People.newRow();
		// Twenty characters exceed VARCHAR(10); the save fails, and the table still holds only the
		// first row.
		tooLong.set("name", "Much too long a name");
		assertNull(tooLong.save());
		assertTrue(tooLong.getErrorHtml(), 
			tooLong.getErrorHtml().indexOf("too long") >= 0);
		assertEquals(1, m_People.query().find().size());
		
		// A missing table is not reported as a validation failure: save throws DatabaseException
		// and the error HTML stays null.
		WritableModel badTable = new GenericTable(m_DB, "no_such_table",
			new String[] {"ID", "name"}).newRow();
		badTable.set("name", "Ann");
		try
		{
			badTable.save();
			fail("saved into a missing table");
		}
		catch (DatabaseException e)
		{
			assertNull(badTable.getErrorHtml());
		}
	}
	
	public void testUpdateBatch() throws Exception
	{
		save("Ann", "30");
		save("Bob", "40");
		save("Cy", "50");
		
		MockHttpServletRequest request = new MockHttpServletRequest();
		// kind_set=1 marks kind for the batch update, while age has no matching "_set" flag and
		// stays unchanged. Only Bob and Cy match "age >= 40", so Ann's kind stays NULL.
		request.addParameter("kind_set", "1");
		request.addParameter("kind", "guest");
		request.addParameter("age", "99");
		m_People.updateBatch("age >= 40", request);
		
		assertEquals(Arrays.asList(new String[] {"Bob", "Cy"}), names(m_People.query()
			.where("kind = 'guest' AND age < 99").orderBy("name").find()));
		assertNull(m_People.findFirst("name = 'Ann'").get("kind"));
	}
	
	public void testCloneAndCopy() throws Exception
	{
		WritableModel ann = save("Ann", "30");
		
		// A clone keeps the ID, so its save updates the same row: the count stays 1 and the age
		// becomes 31.
		WritableModel clone = ((GenericTable)ann).clone(m_People);
		assertEquals(ann.get("ID"), clone.get("ID"));
		clone.set("age", "31");
		clone.save();
		assertEquals(1, m_People.query().find().size());
		assertEquals(Integer.valueOf(31), m_People.find(id(ann)).get("age"));
		
		// A copy has no ID, so its save inserts a new row; the name is changed to satisfy the
		// UNIQUE constraint, and the copy keeps age 30 from Ann.
		WritableModel copy = ((GenericTable)ann).copy(m_People);
		assertNull(copy.get("ID"));
		copy.set("name", "Ann 2");
		copy.save();
		assertEquals(2, m_People.query().find().size());
		assertEquals(Integer.valueOf(30), m_People.find(id(copy)).get("age"));
	}
}
