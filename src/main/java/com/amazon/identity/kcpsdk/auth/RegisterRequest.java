/*
 * Exposes one method that returns this request as a WebRequest.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.WebRequest;

public interface RegisterRequest {
	
	WebRequest getWebRequest();

}
