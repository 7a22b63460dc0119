package com.amazon.device.utils;

import com.amazon.dp.logger.DPLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Responsible for retrieving system's properties
 */
public class GetProp {
    private static final String GETPROP_COMMAND = "getprop";
    private static final DPLogger log = new DPLogger("GetProp");

    /**
     * Retrieves the value of a property of a given name
     * If the command fails, null is returned
     * @param propertyName name of the property to read
     * @return Property value
     */
    public String getPropertyByName(String propertyName){
        // Blank names are rejected before any process is started.
        if(propertyName == null || propertyName.trim().isEmpty()){
            throw new IllegalArgumentException("Property name must not be null or empty.");
        }

        Process getpropProcess = null;
        InputStream getpropInputStream = null;

        // Null when the command fails or prints nothing, because readLine returns null at end of
        // stream.
        String value;
        try {
            // The array form passes the name as one argument, with no shell parsing.
            getpropProcess = Runtime.getRuntime().exec(new String[]{GETPROP_COMMAND, propertyName});
            getpropInputStream = getpropProcess.getInputStream();
            BufferedReader getpropReader = new BufferedReader(new InputStreamReader(getpropInputStream), 2048);

            // Expect the output to always be one line
            value = getpropReader.readLine();
        }
        catch (Exception e) {
            log.error("getPropertyByName", "Failed to  properly execute the command: " + GETPROP_COMMAND, e);
            value = null;
        }
        finally{
            // A failure while closing is only logged, so the value already read is still returned.
            try{
                if(getpropInputStream != null){
                    getpropInputStream.close();
                }
            }
            catch(Exception e){
                log.warn("getPropertyByName", "Exception while closing getprop inputstream.", e);
            }
            // Ends the process and closes its stdin and stderr pipes as well.
            if(getpropProcess != null){
                getpropProcess.destroy();
            }
        }

        return value;
    }
}
