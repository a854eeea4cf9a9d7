/*
 * Reads the mail settings stored under a handler prefix in the system properties, such as prefix
 * plus ".SMTPPortNo", and joins them into one "UseSSL:…, SMTPAuth:…" line. It logs that line with
 * the password replaced by asterisks and returns it whole, password included.
 */
package com.valdador.client.processes.plannedTasks;

import com.valdador.pwfl.administration.configuration.SystemProperties;

import org.apache.log4j.Logger;

public class ParmasReader {  
	
	public static Logger log = Logger.getLogger(ParmasReader.class);
	
	public static String getMailConf(String mailMessageHandler){
		StringBuilder sbResult = new StringBuilder();
		
		try{
			sbResult.append("UseSSL:");
			sbResult.append(SystemProperties.getString(mailMessageHandler + ".UseSSL"));
			
			sbResult.append(", SMTPAuth:");
			sbResult.append(SystemProperties.getString(mailMessageHandler + ".SMTPAuth"));
			
			sbResult.append(", UseSTARTTLS:");
			sbResult.append(SystemProperties.getString(mailMessageHandler + ".UseSTARTTLS"));
			
			sbResult.append(", SMTPMailServer:");
			sbResult.append(SystemProperties.getString(mailMessageHandler + ".SMTPMailServer"));
			
			sbResult.append(", SMTPPortNo:");
			sbResult.append(SystemProperties.getString(mailMessageHandler + ".SMTPPortNo"));
			
			sbResult.append(", SMTPUser:");
			sbResult.append(SystemProperties.getString(mailMessageHandler + ".SMTPUser"));
					
			sbResult.append(", UserPassword:");
			// the password is masked in the log
			int passwordStart = sbResult.length();
			sbResult.append(SystemProperties.getPassword(mailMessageHandler + ".UserPassword"));
			
			// passwordStart is the buffer length just before the password, so the log gets every
			// setting up to the password followed by four asterisks.
			log.info(sbResult.substring(0, passwordStart) + "****");
			
		}catch(Exception e){
			// Any failure is logged and rethrown, so the caller never gets a partial string.
			log.error(e.getMessage(), e);
			throw e;
		}		
		
		return sbResult.toString();
	}
}
