/*
 * Contract for pages that queue requests and receive response strings by request code.
 */
package com.lorsatro.carAid.connection;

import com.lorsatro.carAid.model.RequestModel;

public interface NetWorkClient {
	public void request(RequestModel requestModel);
	public void receive(String result, int requestCode);
}
