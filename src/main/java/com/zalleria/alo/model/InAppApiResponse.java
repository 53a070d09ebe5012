package com.zalleria.alo.model;

/**
 * Base of the in-app shop responses; they carry the same "success" flag as every ApiResponse.
 */
public class InAppApiResponse extends ApiResponse {
}
