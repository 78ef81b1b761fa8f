// Stand-in for Facebook Audience Network (com.facebook.ads): the ad handed to listener callbacks.
package com.facebook.ads;

public interface Ad {
}
