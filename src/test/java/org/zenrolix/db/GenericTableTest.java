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
		createTable("people", "ID INT AUTO_INCREMENT PRIMARY KEY, " +
			"name VARCHAR(10) UNIQUE, age INT, kind VARCHAR(10)");
		m_People = new GenericTable(m_DB, "people", 
			new String[] {"ID", "name", "age", "kind"});
	}
	
	private WritableModel save(String name, Object age) throws Exception
	{
		WritableModel row = m_People.newRow();
		row.set("name", name);
		row.set("age", age);
		assertNotNull(row.getErrorHtml(), row.save());
		return row;
	}
	
	public void testSaveFindUpdateDestroy() throws Exception
	{
		WritableModel row = save("Ann", "30");
		int id = ((Integer)row.get("ID")).intValue();
		
		ReadableModel found = m_People.find(id);
		assertEquals("Ann", found.get("name"));
		assertEquals(Integer.valueOf(30), found.get("age"));
		
		row.set("name", "Anna");
		row.save();
		assertEquals("Anna", m_People.find(id).get("name"));
		assertEquals(1, m_People.query().find().size());
		assertEquals("Anna", m_People.findFirst("age = 30").get("name"));
		assertNull(m_People.findFirst("age = 31"));
		
		row.destroy();
		try
		{
			m_People.find(id);
			fail("found a destroyed row");
		}
		catch (RecordNotFoundException e)
		{
			assertEquals(id, e.getUniqueID());
		}
		
		WritableModel other = save("Bob", "40");
		m_People.delete(((Integer)other.get("ID")).intValue());
		assertEquals(0, m_People.query().find().size());
	}
}
