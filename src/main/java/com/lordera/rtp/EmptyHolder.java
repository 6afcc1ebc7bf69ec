/*
 * Final class with no members, so it holds no state or behavior.
 */
package com.lordera.rtp;

public final class EmptyHolder {
}
