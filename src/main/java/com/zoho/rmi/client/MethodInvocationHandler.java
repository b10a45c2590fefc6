/*
 * Serves as the handler behind a dynamic proxy and reports each call to a gateway. Every method
 * except getWindowsFreePort first sends its own name and the stored details through changeStatus,
 * then runs on the wrapped object. A getWindowsFreePort call records the gateway argument, the
 * returned details map and that map's processId for later reports. getWindowsFreePort must
 * therefore be called first, because gwi is null until then.
 */
package com.zoho.rmi.client;

import com.zoho.rmi.gateway.IGateWay;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class MethodInvocationHandler implements InvocationHandler {

  private Object obj;
  private IGateWay gwi=null;
  private ConcurrentHashMap<String,Object> serverDetails;
  private int processId;
  
  public MethodInvocationHandler(Object obj) {
    this.obj = obj;
  }
  
  private void setServerDetails(IGateWay gwi,int processId,ConcurrentHashMap<String,Object> serverDetails)
  {
	  this.gwi=gwi;
	  this.processId=processId;
	  this.serverDetails=serverDetails;
  }

  public Object invoke(Object proxy, Method m, Object [] args)
      throws Throwable 
  {
      try 
      {
    	  if (!"getWindowsFreePort".equals(m.getName())) 
    	  { 
    		  gwi.changeStatus(processId,m.getName(),serverDetails);
    	  }
    	  Object result = m.invoke(obj, args);
    	  if("getWindowsFreePort".equals(m.getName()))
    	  {
    		  ConcurrentHashMap<String,Object> buildDetails = (ConcurrentHashMap<String,Object>)result;
    		  // The "processId" entry must be an Integer, or the cast throws.
    		  setServerDetails((IGateWay)args[0],(Integer)buildDetails.get("processId"),buildDetails);
    	  }
          return result;
      } 
      catch (InvocationTargetException e)
      {
          throw e;
      }
      catch (Exception e) 
      {
          throw e;
      } 
  }

}
