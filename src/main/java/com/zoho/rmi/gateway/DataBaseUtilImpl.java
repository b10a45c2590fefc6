/*
 * Implements DataBaseUtilInterface against a remote MySQL database through one static connection
 * that is opened on first use and then reused by every call. exeCreationBuildDetailsInfo inserts a
 * binary_creation_build_info row with status Started, taking its values from a server-details map.
 * changeExeCreationStatus finds that row by unique id and sets its status and, for final outcomes,
 * its end time and a formatted duration. exeCreationProcessInfo inserts a started row for one step
 * into binary_creation_process_details, and changeStatus later marks the newest row for a build
 * and step as completed. Timestamps are stored as "yyyy-MM-dd HH:mm:ss" strings, which
 * calculateDuration parses back into elapsed time.
 */
package com.zoho.rmi.gateway;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class DataBaseUtilImpl implements DataBaseUtilInterface
{
	private static Scanner sc=new Scanner(System.in);
	private static String uniqueId=null;
	private static String buildId=null;
	private static Connection connection=null;

	/**
	 * Once a connection has been made it is returned every time; until then, each call tries again
	 * to load the driver and connect, and it returns null if that attempt fails.
	 */
	private static Connection getConnection() 
	{
		if(connection!=null)
		{
			return connection;
		}
		else
		{
			try
			{
				Class.forName("com.mysql.jdbc.Driver");
				connection=DriverManager.getConnection("jdbc:mysql://build-db.example:3306/execreation_build_details","<db-user>","<db-password>");
			}
			catch (Exception e)
			{
				System.out.println("SQL Exception");
				e.printStackTrace();
			}
		}
		return connection;
	}

	@Override
	public void exeCreationBuildDetailsInfo(ConcurrentHashMap<String,Object>serverDetails,String startTime) 
	{
		try
		{
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			String server=((String)serverDetails.get("serverName"));
			// serverName must be in host:port form; the part after the first colon fills
			// allocated_port, so "buildhost:1099" gives "1099". A value with no colon throws when
			// index 1 is read, and the catch skips the insert.
			String[] allocatedPort=server.split(":");
			String query="insert into binary_creation_build_info(build_id,task_name,product_name,branch_name,unique_id,input_zip_name,output_binary_name,binary_key,binary_source_dir,mail_id,time_limit,suitable_server,server_name,allocated_port,start_time,end_time,duration_time,status) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			PreparedStatement st=getConnection().prepareStatement(query);
			st.setString(1,(String)serverDetails.get("buildId"));
			st.setString(2,(String)serverDetails.get("taskName"));
			st.setString(3,(String)serverDetails.get("productName"));
			st.setString(4,(String)serverDetails.get("branchName"));
			st.setString(5,(String)serverDetails.get("uniqueId"));
			st.setString(6,(String)serverDetails.get("zipName"));
			st.setString(7,(String)serverDetails.get("exeName"));
			st.setString(8,(String)serverDetails.get("exeKey"));
			st.setString(9,(String)serverDetails.get("exeSourcesDir"));
			st.setString(10,(String)serverDetails.get("mailId"));
			// overtime is cast to Integer, so a value of any other type throws ClassCastException
			// and no row is inserted.
			st.setString(11,String.valueOf((Integer)serverDetails.get("overtime")));
			st.setString(12,(String)serverDetails.get("suitableServers"));
			st.setString(13,(String)serverDetails.get("serverName"));
			st.setString(14,allocatedPort[1]);
			st.setString(15,startTime);
			// end_time and duration_time both start as the insert's current timestamp; the final
			// statuses in changeExeCreationStatus replace them.
			st.setString(16,dateFormat.format(date));
			st.setString(17,dateFormat.format(date));
			st.setString(18,"Started");
			st.executeUpdate();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void changeExeCreationStatus(ConcurrentHashMap<String,Object>serverDetails,String uniqueId,String process)
	{
		try
		{
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			String query="select * from binary_creation_build_info where unique_id=?";
			PreparedStatement state=getConnection().prepareStatement(query);
			state.setString(1,uniqueId);
			ResultSet rs=state.executeQuery();
			// Only the first row matching the unique id is updated; if no row matches, nothing
			// changes.
			if(rs.next())
			{
				int regressionid=rs.getInt("id");
				String startTime=((String)rs.getObject("start_time"));
				String durationTime=calculateDuration(startTime, dateFormat.format(date));
				// process selects the new status. SUCCESS gives Completed, FAILED gives Failed,
				// and FILE-NOT-FOUND gives the missing-output message; these three also set
				// end_time and duration_time. Any other value sets In Progress and leaves the
				// times as they are.
				if(process.equals("SUCCESS"))
				{
					PreparedStatement st=getConnection().prepareStatement("update binary_creation_build_info set status='Completed',end_time='"+dateFormat.format(date)+"',duration_time='"+durationTime+"' where id="+"'"+regressionid+"'");
					st.executeUpdate();
				}
				else if(process.equals("FAILED"))
				{
					PreparedStatement st=getConnection().prepareStatement("update binary_creation_build_info set status='Failed',end_time='"+dateFormat.format(date)+"',duration_time='"+durationTime+"' where id="+"'"+regressionid+"'");
					st.executeUpdate();
				}
				else if(process.equals("FILE-NOT-FOUND"))
				{
					PreparedStatement st=getConnection().prepareStatement("update binary_creation_build_info set status='Missing output exe in zip or dll zip',end_time='"+dateFormat.format(date)+"',duration_time='"+durationTime+"' where id="+"'"+regressionid+"'");
					st.executeUpdate();
					
				}
				else
				{
					PreparedStatement st=getConnection().prepareStatement("update binary_creation_build_info set status='In Progress' where id="+"'"+regressionid+"'");
					st.executeUpdate();
				}
			}
			rs.close();
			state.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String exeCreationProcessInfo(String process,ConcurrentHashMap<String,Object>serverDetails) 
	{
		try
		{
			String buildId=(String)serverDetails.get("buildId");
			String uniqueId=(String)serverDetails.get("uniqueId");
			String productName=(String)serverDetails.get("productName");
			String taskName=(String)serverDetails.get("taskName");
			String branchName=(String)serverDetails.get("branchName");
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			String nameOfzip[]=uniqueId.split("@");
			String query="insert into binary_creation_process_details(binary_creation_build_info_id,task_name,product_name,branch_name,process,start_time,end_time,duration_time,status) values(?,?,?,?,?,?,?,?,?)";
			PreparedStatement st=getConnection().prepareStatement(query);
			// The build id string is stored in binary_creation_build_info_id, the column that
			// changeStatus later filters on.
			st.setString(1,buildId);
			st.setString(2,taskName);
			st.setString(3,productName);
			st.setString(4,branchName);
			st.setString(5,process);
			// Start, end and duration all receive the same current timestamp at insert time.
			st.setString(6,dateFormat.format(date));
			st.setString(7,dateFormat.format(date));
			st.setString(8,dateFormat.format(date));
			st.setString(9,"started");
			st.executeUpdate();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Returns the process name as passed in, even when the insert failed.
		return process;
	}

	/**
	 * Closes out the newest process row for buildId and previousProcess. The product name and
	 * build id on that row must match the arguments ignoring case. The update then locates the row
	 * by process, build id and its exact start_time string, and stamps it completed with the
	 * current end time and duration.
	 */
	public void changeStatus(String uniqueId,String buildId,String previousProcess, String nameOfProduct)
	{
		try
		{
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			String query="select * from binary_creation_process_details where binary_creation_build_info_id=? and process=? ORDER BY start_time DESC limit 1";
			PreparedStatement state=getConnection().prepareStatement(query);
			state.setString(1,buildId);
			state.setString(2,previousProcess);
			ResultSet rs=state.executeQuery();
			if(rs.next())
			{
				String productName=((String)rs.getObject("product_name"));
				String startTime=(String)rs.getObject("start_time");
				String build_Id=((String)rs.getObject("binary_creation_build_info_id"));
				if(nameOfProduct.equalsIgnoreCase(productName) && buildId.equalsIgnoreCase(build_Id))
				{
					String durationTime=calculateDuration(startTime,dateFormat.format(date));
					PreparedStatement st=getConnection().prepareStatement("update binary_creation_process_details set Status='completed',end_time=?,duration_time=? where process=? and binary_creation_build_info_id=? and start_time=?");
					st.setString(1,dateFormat.format(date));
					st.setString(2,durationTime);
					st.setString(3,previousProcess);
					st.setString(4,buildId);
					st.setString(5,startTime);
					st.executeUpdate();
				}
				rs.close();
				state.close();
			}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
	}
	/**
	 * Parses both "yyyy-MM-dd HH:mm:ss" strings and splits their millisecond difference into days,
	 * hours, minutes and seconds. A difference of 90,061,000 ms gives "Days:1 Hours1 Mins:1
	 * Secs:1". A stop time earlier than the start gives negative parts, and input that cannot be
	 * parsed returns null.
	 */
	public static String calculateDuration(String startTime,String stopTime)
	{
		String duration=null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = null;
		Date d2 = null;
		try
		{
			d1 = format.parse(startTime);
			d2 = format.parse(stopTime);
			//in milliseconds
			long diff = d2.getTime() - d1.getTime();
			long diffSeconds = diff / 1000 % 60;
			long diffMinutes = diff / (60 * 1000) % 60;
			long diffHours = diff / (60 * 60 * 1000) % 24;
			long diffDays = diff / (24 * 60 * 60 * 1000);
			duration="Days:"+diffDays+" Hours"+diffHours+" Mins:"+diffMinutes+" Secs:"+diffSeconds;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return duration;
	}
}
