package com.pritenix.core.network.responses;

/**
 * Response holding the permission strings returned by a permission check; the array may be null.
 */
public class CheckPermissionResponse {

	/** A list of permissions **/
	public String[] permissions;

}
