package com.zoho.rmi.dbutil;

import com.zoho.rmi.util.CommonUtil;
import com.zoho.rmi.util.LogManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class DBUtilImpl implements IDBUtil
{

	/**
	 * Holds the connection only while a call is in progress; each finally block resets it to null.
	 */
	private Connection con;
	/**
	 * Formats end_time values and the current time passed to CommonUtil.calculateDuration.
	 * SimpleDateFormat is not thread-safe, and only the synchronized methods use it.
	 */
	private DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/*
	Load the JDBC driver into the memory using the Class.forName() method.
        MySQL Driver Name -: com.mysql.jdbc.Driver
    */
	public static void loadDriver()
	{
		try
		{
		     // Class.forName initializes the driver class once per class loader, so later calls
		     // from each method only look it up.
		     Class.forName("com.mysql.jdbc.Driver");
		}
		catch(ClassNotFoundException e)
		{
			// A missing driver is only logged; the getConnection call that follows then fails, and
			// the caller logs that failure.
			LogManager.info("Class not FoundException");
		}
	}
	
	/**
	 * Inserts a new build record and returns its generated id, or 0 on failure.
	 */
	public synchronized int insertBinaryCreationDetails(ConcurrentHashMap<String,Object> serverdetails,String startTime,String process)
	{
		loadDriver();
		// Stays 0 when any step throws or no key comes back, and callers receive 0 as the failure
		// value.
		int regressionid=0;
		PreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			con = DriverManager.getConnection(DATABASE,USER,PASSWORD);
			Date date=new Date();
			// String.valueOf on a missing entry gives the text "null" rather than SQL NULL; the
			// same applies to every entry read this way, including gatewayport.
			String build_id=String.valueOf((String)serverdetails.get("buildId"));
			String tasc_name=String.valueOf((String)serverdetails.get("taskName"));
			String product_id=String.valueOf((String)serverdetails.get("productId"));
			String product_name=String.valueOf((String)serverdetails.get("productName"));
			String branch_name=String.valueOf((String)serverdetails.get("branchName"));
			String unique_id=String.valueOf((String)serverdetails.get("uniqueId"));
			String inputzipname=String.valueOf((String)serverdetails.get("zipName"));
			String output_binary_name=String.valueOf((String)serverdetails.get("exeName"));
			String binary_key=String.valueOf((String)serverdetails.get("exeKey"));
			String binary_source_dir=String.valueOf((String)serverdetails.get("exeSourcesDir"));
			String mailid=String.valueOf((String)serverdetails.get("mailId"));
			// A missing or non-numeric "overtime" entry throws here, so no row is inserted and 0
			// is returned.
			int timelimit=Integer.parseInt((String)serverdetails.get("overtime"));
			String available_gateway_ports=String.valueOf((String)serverdetails.get("gatewayPorts"));
			String suitable_server=String.valueOf((String)serverdetails.get("suitableServers"));
			// server_name and allocated_port start empty; changeBinaryCreationStatus fills them
			// when process is "Port-Allocated".
			String server_name="";
			Integer allocated_gateway_port=(Integer)serverdetails.get("gatewayport");
			String allocated_port="";
			String start_Time=String.valueOf(startTime);
			// end_time and duration_time both hold the insert time until a later update replaces
			// them, and status starts equal to process.
			String end_Time=dateFormat.format(date);
			String duration_Time=dateFormat.format(date);
			process=String.valueOf(process);
			String status=process;
			String build_running_status="Started";
			String insert_query="insert into binarycreation_build_details(build_id,task_name,product_id,"
					+ "product_name,branch_name,unique_id,input_zip_name,output_binary_name,binary_key,binary_source_dir,mail_id,time_limit,"
					+ "available_gateway_ports,suitable_server,server_name,allocated_gateway_port,allocated_port,start_time,end_time,"
					+ "duration_time,status,process,build_running_status)"+" "+"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			st = con.prepareStatement(insert_query,Statement.RETURN_GENERATED_KEYS);
			st.setString(1,build_id);
			st.setString(2,tasc_name);
			st.setString(3,product_id);
			st.setString(4,product_name);
			st.setString(5,branch_name);
			st.setString(6,unique_id);
			st.setString(7,inputzipname);
			st.setString(8,output_binary_name);
			st.setString(9,binary_key);
			st.setString(10,binary_source_dir);
			st.setString(11,mailid);
			st.setString(12,String.valueOf(timelimit));
			st.setString(13,available_gateway_ports);
			st.setString(14,suitable_server);
			st.setString(15,server_name);
			st.setString(16,String.valueOf(allocated_gateway_port));
			st.setString(17,allocated_port);
			st.setString(18,start_Time);
			st.setString(19,end_Time);
			st.setString(20,duration_Time);
			st.setString(21,status);
			st.setString(22,process);
			st.setString(23,build_running_status);
	        st.executeUpdate();
			rs = st.getGeneratedKeys();
			if ( rs != null && rs.next() ) 
			{
	        	regressionid = rs.getInt(1);
	        }
		}
		catch(Exception e)
		{
			LogManager.info(" Exception : "+e.getMessage());
		}
		finally
		{
			try
			{
				if(st != null)
				{
					st.close();
				}
				if(rs != null)
				{
					rs.close();
				}
				if(con != null)
				{
					con.close();
					con = null;
				}
			}
			catch(Exception e)
			{
				LogManager.info(" Exception : "+e.getMessage());
			}
		}
		return regressionid;
	}
	
	/**
	 * Updates status and process of the build record with the given id.
	 */
	public synchronized void changeBinaryCreationStatus(ConcurrentHashMap<String,Object> serverDetails,int processId,String process)
	{
	    loadDriver();
	    Statement state = null;
	    PreparedStatement pst = null;
		ResultSet rs = null;
		try
		{
			con = DriverManager.getConnection(DATABASE,USER,PASSWORD);
			// Reads the row first to get its id and start_time; if no row has this id, nothing is
			// updated.
			String query="select * from "+TABLE+" where id="+"'"+processId+"'";
			state = con.createStatement();
			rs = state.executeQuery(query);
			Date date=new Date();
			if(rs.next())
			{
				int regressionid=rs.getInt("id");
				String startTime=(String)rs.getObject("start_time");
				
				// The duration runs from the stored start_time to now, and both values use
				// dateFormat's pattern.
				String durationTime=CommonUtil.calculateDuration(startTime,dateFormat.format(date));
				if(process.equals("Port-Allocated"))
				{
					String server=(String)serverDetails.get("serverName");
					pst=con.prepareStatement("update "+TABLE+" set status='Started',server_name=?,allocated_port=?,process=? where id=?");
					// serverName must have the form host:port; for example, "winbuild:5001" gives
					// server_name "winbuild" and allocated_port "5001". Without a colon,
					// split()[1] throws, and the update is skipped and logged.
					pst.setString(1,server.split(":")[0]);
					pst.setString(2,server.split(":")[1]);
					pst.setString(3,process);
					pst.setInt(4,regressionid);
				}
				else if(process.equals("releaseLock"))
				{
					// Only this branch marks the build Completed and sets end_time and
					// duration_time.
					pst=con.prepareStatement("update "+TABLE+" set status='Completed',end_time='"+dateFormat.format(date)+"',duration_time='"+durationTime+"',process='"+process+"' where id="+"'"+regressionid+"'");
				}
				else
				{
					// Any other process value marks the build InProgress and stores that value as
					// its process.
					pst=con.prepareStatement("update "+TABLE+" set status='InProgress',process=? where id=?");
					pst.setString(1,process);
					pst.setInt(2,regressionid);
				}
				pst.executeUpdate();
			}
		}
		catch(Exception e)
		{
			LogManager.info(" Exception : "+e.getMessage());
		}
		finally
		{
			try
			{
				if(pst != null)
				{
					pst.close();
				}
				rs.close();
				state.close();
				if(con != null)
				{
					con.close();
					con = null;
				}
			}
			catch(Exception e)
			{
				LogManager.info(" Exception : "+e.getMessage());
			}
		}
	}
	
	/**
	 * Sets end time, duration and process of the build record named by the "processId" entry.
	 */
	public synchronized void updateRedirectionStatus(ConcurrentHashMap<String,Object> serverDetails,String process)
	{
	    loadDriver();
	    Statement state = null;
	    PreparedStatement pst = null;
		ResultSet rs = null;
		try
		{
			// The id comes from the map's "processId" entry, which must be an Integer; a missing
			// entry throws before any connection is opened, and the error is logged.
			int processId=(Integer)serverDetails.get("processId");
			con = DriverManager.getConnection(DATABASE,USER,PASSWORD);
			String query="select * from "+TABLE+" where id="+"'"+processId+"'";
			state = con.createStatement();
			rs = state.executeQuery(query);
			Date date=new Date();
			if(rs.next())
			{
				String startTime=(String)rs.getObject("start_time");
				String durationTime=CommonUtil.calculateDuration(startTime,dateFormat.format(date));
				// Unlike changeBinaryCreationStatus, this update leaves the status column
				// unchanged.
				pst=con.prepareStatement("update "+TABLE+" set end_time=?,duration_time=?,process=? where id=?");
				pst.setString(1,dateFormat.format(date));
				pst.setString(2,durationTime);
				pst.setString(3,process);
				pst.setInt(4,processId);
				pst.executeUpdate();
			}
		}
		catch(Exception e)
		{
			LogManager.info(" Exception : "+e.getMessage());
		}
		finally
		{
			try
			{
				if(pst != null)
				{
					pst.close();
				}
				rs.close();
				state.close();
				if(con != null)
				{
					con.close();
					con = null;
				}
			}
			catch(Exception e)
			{
				LogManager.info(" Exception : "+e.getMessage());
			}
		}
	}
	
	/**
	 * Returns status, process and build_running_status of the build record, or null if not found.
	 */
	public ConcurrentHashMap<String,Object> getBuildDetails(int processId)
	{
		loadDriver();
		Statement state = null;
	    ResultSet rs = null;
		try
		{
			con = DriverManager.getConnection(DATABASE,USER,PASSWORD);
			String query="select * from "+TABLE+" where id="+"'"+processId+"'";
			state = con.createStatement();
			rs = state.executeQuery(query);
			if(rs.next())
			{
				ConcurrentHashMap<String,Object> serverDetails=new ConcurrentHashMap<String,Object>();
				// ConcurrentHashMap rejects null values, so a SQL NULL in any of these three
				// columns throws, is logged, and null is returned as if the row were missing.
				serverDetails.put("status",rs.getObject("status"));
				serverDetails.put("process",rs.getObject("process"));
				serverDetails.put("build_running_status",rs.getObject("build_running_status"));
				// finally closes the connection before this map reaches the caller, but the three
				// values were read before that.
				return serverDetails;
			}
		}
		catch(Exception e)
		{
			LogManager.info(" Exception : "+e.getMessage());
		}
		finally
		{
			try
			{
				rs.close();
				state.close();
				if(con != null)
				{
					con.close();
					con = null;
				}
			}
			catch(Exception e)
			{
				LogManager.info(" Exception : "+e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * Returns whether a build record with the given id exists; true if the lookup fails.
	 */
	public boolean isRecordAlreadyExists(int processId)
	{
	    // Starts true, so a lookup that throws reports the record as existing.
	    boolean recordAdded=true;
	    loadDriver();
	    Statement state = null;
		ResultSet rs = null;
		try
		{
			con = DriverManager.getConnection(DATABASE,USER,PASSWORD);
			String query="select * from "+TABLE+" where id="+"'"+processId+"'";
			state = con.createStatement();
			rs = state.executeQuery(query);
			// True exactly when some row has this id.
			recordAdded = rs.next();
		}
		catch(Exception e)
		{
			LogManager.info(" Exception : "+e.getMessage());
		}
		finally
		{
			try
			{
				rs.close();
				state.close();
				if(con != null)
				{
					con.close();
					con = null;
				}
			}
			catch(Exception e)
			{
				LogManager.info(" Exception : "+e.getMessage());
			}
		}
		return recordAdded;
	}
}
