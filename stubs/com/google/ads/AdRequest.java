/*
 * Stand-in for the ad service's request, so the app builds and runs without the ad SDK. It carries
 * nothing: no ad is ever fetched.
 */
package com.google.ads;

public class AdRequest {
}
