/*
 * Declares a callback that records a request's zip transfer time per server and product.
 */
package com.zoho.rmi.gateway;

import java.io.IOException;

public interface InTimeLoggerInterface {

	public void logTime(String uniqueId,String server,String productName,long zipTransferTime)throws IOException;
}
