/*
 * Connects through MariaDbTestCase, creates the companies table and wraps the connection in
 * SqlDatabase so that GenericTable can save rows through it. It then reads them back through a
 * TableView built from a mock request, printing each row's HTML cells and then each column's
 * filter HTML.
 */
package org.zenrolix.example;

import com.qwirx.db.sql.SqlDatabase;

import java.sql.Connection;

import org.springframework.mock.web.MockHttpServletRequest;
import org.zenrolix.MariaDbTestCase;
import org.zenrolix.db.column.BooleanColumn;
import org.zenrolix.db.column.Column;
import org.zenrolix.db.column.IntegerColumn;
import org.zenrolix.db.column.StringColumn;
import org.zenrolix.db.generic.GenericTable;
import org.zenrolix.db.model.WritableModel;
import org.zenrolix.db.utils.TableView;

/**
 * Saves three companies through a GenericTable, then lists the active ones
 * sorted by name, as a page would for a request with those parameters.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// The connection is closed when the block ends, after the view has been read.
		try (Connection connection = MariaDbTestCase.connect())
		{
			MariaDbTestCase.createTable(connection, "companies",
				"ID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40), " +
				"active TINYINT(1)");
			
			Column[] columns = {
				new IntegerColumn("ID", "ID"),
				new StringColumn("name", "Name"),
				new BooleanColumn("active", "Active")
			};
			GenericTable companies = new GenericTable(
				new SqlDatabase(connection), "companies", columns);
			
			// Active flags are the strings "1" and "0", matching the active=1 filter below, so two
			// of the three rows pass it.
			String[][] rows = {{"Zeta & Co", "1"}, {"Acme", "1"}, {"Dormant Ltd", "0"}};
			for (int i = 0; i < rows.length; i++)
			{
				WritableModel row = companies.newRow();
				row.set("name", rows[i][0]);
				row.set("active", rows[i][1]);
				row.save();
			}
			
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.addParameter("active", "1");
			request.addParameter("sort", "name");
			
			TableView view = companies.getView(request);
			TableView.TableIterator row = view.iterator();
			// size() counts the matching rows, 2 here, against the 3 saved.
			System.out.println(row.size() + " of " + rows.length + 
				" companies are active:");
			
			while (row.next())
			{
				String line = "";
				for (int i = 0; i < columns.length; i++)
					line += columns[i].getResultSetHtml(row) + "\t";
				System.out.println(line.trim());
			}
			
			System.out.println("Filter row:");
			for (int i = 0; i < columns.length; i++)
				System.out.println(columns[i].getFilterHtml(view));
		}
	}
}
