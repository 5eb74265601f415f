/*
 * Resolves a host name to its textual IP address, returning an empty string and printing the stack
 * trace if resolution fails.
 */
package cn.valvolia.app;

import java.net.InetAddress;

public class GetInetAddress { 

public static String GetInetAddress(String host)
   { 
       String IPAddress = ""; 
       InetAddress ReturnStr1 = null; 
       try { 
           ReturnStr1 = java.net.InetAddress.getByName(host); 
           IPAddress = ReturnStr1.getHostAddress(); 
       } catch (Exception e) { 
           e.printStackTrace();  
       } 
       return IPAddress; 
   } 
}
