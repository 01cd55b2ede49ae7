/*
 * Receives an HTTPAdapter request's outcome: response text or failure.
 */
package com.lanvotec.yummywars.http;

public interface HTTPCallback {
void onRequsetSucceded(String responce);
void onRequestFailed();
}
