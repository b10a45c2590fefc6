/*
 * Records build runs in a local MySQL database. buildDetailInfo inserts a row into
 * ExeCreationClientInfo. changeStatus later reads the newest row by RegressionId and, if its
 * unique and build ids match the caller's, writes the run's duration to
 * ExeCreationProcessTimeDetails and then marks that row completed with its end time. Each
 * statement gets its own connection from getConnection, and each public method first calls
 * loadDriver, which loads the driver class and opens and closes one connection. Exceptions are
 * printed and swallowed, so callers see none even though the methods declare them.
 */
package com.zoho.rmi.gateway;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

public class DataBaseUtil 
{

	Scanner sc=new Scanner(System.in);
	private static Connection connect=null;
	
	public DataBaseUtil()
	{
		
	}
	
	private static void loadDriver()throws Exception
	{
		try
		{
			Class.forName("com.mysql.jdbc.Driver");
			getConnection().close();
		}
		catch (ClassNotFoundException e)
		{
			System.out.println("Class not FoundException");
		}
	}

	public static Connection getConnection() throws SQLException 
	{
		// On an SQLException only a message is printed and null is returned, so every caller
		// receives either an open connection or null.
		Connection con=null;
		try 
		{
		con=DriverManager.getConnection("jdbc:mysql://localhost/ExeCreationBuildDetails","root","");
		}
		catch (SQLException e) 
		{
			System.out.println("SQL Exception");
		}
		return con;
	}

	public void buildDetailInfo(String uniqueId,String buildId,String message,long startTime,long endTime,String status)throws Exception
	{
		try
		{
		loadDriver();
		String query="insert into ExeCreationClientInfo(buildId,uniqueid,message,starttime,endtime,status) values(?,?,?,?,?,?)";
		// The statement's own connection is closed after the update by fetching it back from the
		// statement.
		PreparedStatement st=getConnection().prepareStatement(query);
		st.setString(1,buildId);
		st.setString(2,uniqueId);
		st.setString(3,message);
		st.setLong(4,startTime);
		st.setLong(5,endTime);
		st.setString(6,status);
		st.executeUpdate();
		st.getConnection().close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	 
	public  void changeStatus(String uniqueId,String buildId,long EndTime) throws Exception
		{
			try
			{
				loadDriver();
				// Only the most recent row is checked, so a call naming an older run changes
				// nothing.
				String query="select * from ExeCreationClientInfo ORDER BY RegressionId DESC limit 1";
				Statement state=getConnection().createStatement();
				Connection con=state.getConnection();
				ResultSet rs=state.executeQuery(query);
				if(rs.next())
				{
					
					String UniqueId=(String)rs.getObject("uniqueId");
					String BuildId=(String)rs.getObject("buildId");
					String Message=(String)rs.getObject("message");
					long StartTime=rs.getLong("starttime");
					int regressionId=rs.getInt("regressionId");
					if(uniqueId.equals(UniqueId) && buildId.equals(BuildId))
					{
						PreparedStatement st=getConnection().prepareStatement("update ExeCreationClientInfo set status='completed' where regressionId='"+regressionId+"'");
						PreparedStatement pst=getConnection().prepareStatement("update ExeCreationClientInfo set endtime='"+EndTime+"' where regressionId="+"'"+regressionId+"'");
						
						// The duration uses whatever units the stored start time and EndTime
						// share; a start of 1000 and an end of 4500 give 3500.
						long Duration=EndTime-StartTime;
						
						// The duration row is inserted before the status and end-time updates run.
						exeCreationBuildDetails(UniqueId,BuildId,Message,Duration);
						st.executeUpdate();
						pst.executeUpdate();
						st.getConnection().close();
						pst.getConnection().close();
					}
				}
				rs.close();
				state.close();
				con.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * The insert names no columns, so the four values must follow the table's column order:
		 * build id, unique id, message, duration.
		 */
		private void exeCreationBuildDetails(String uniqueId, String buildId,String message, long Duration) 
		{
			try
			{
				String  query="insert into ExeCreationProcessTimeDetails values(?,?,?,?)";
				PreparedStatement st=getConnection().prepareStatement(query);
				st.setString(1,buildId);
				st.setString(2,uniqueId);
				st.setString(3,message);
				st.setLong(4,Duration);
				st.executeUpdate();
				st.getConnection().close();
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
}
