/*
 * Declares one callback that turns a web response's headers and raw body bytes into an Object,
 * failing with ParseErrorException or IOException.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.WebResponseHeaders;

import java.io.IOException;

public interface AmazonWebserviceCallResponseParser {
	
	Object parse(WebResponseHeaders headers, byte[] result) throws ParseErrorException, IOException;

}
