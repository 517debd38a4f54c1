/*
 * Stand-in for the ads library's ad request (ad services are not rebuilt here). It carries
 * nothing: the stand-in AdView loads no ad.
 */
package com.google.ads;

public class AdRequest {
}
