/*
 * Serializes any object to a string with an ObjectMapper, returning the string as the left value
 * or the caught exception as the right.
 */
package com.soldara.analytics.util;

import com.atlassian.adapter.jackson.ObjectMapper;

public class SerializationUtils {

	public static final Either<String, Exception> serialize(Object dataObject){
		
		// A new mapper is built on each call, so calls share no mapper state.
		ObjectMapper mapper = new ObjectMapper();
		String response;
		
		try {
			
			response = mapper.writeValueAsString(dataObject);
		
		}catch (Exception e) {
			// Every exception, unchecked ones included, is returned instead of thrown.
			return Either.right(e);
		}
		
		return Either.left(response);
	}

}
