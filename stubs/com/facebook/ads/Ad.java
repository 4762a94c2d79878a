// Stand-in for Meta Audience Network's Ad (com.facebook.ads): the ad an AdListener event is about.
package com.facebook.ads;

public interface Ad {
}
