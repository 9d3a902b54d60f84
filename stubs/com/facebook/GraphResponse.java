/* Stand-in for the Facebook SDK's GraphResponse: an empty placeholder handed to callbacks (plain sign-in stand-in, see README). */
package com.facebook;

public final class GraphResponse {
}
