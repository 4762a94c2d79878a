// Stand-in for Meta Audience Network's AbstractAdListener (com.facebook.ads): a listener base to override.
package com.facebook.ads;

public abstract class AbstractAdListener implements AdListener {
}
