/*
 * A single value, STREAM; the enum defines no other mode.
 */
package com.dralerio.lagugalauromantis;

/**
 * How the player gets remote tracks.
 */
public enum PlayerMode {
	STREAM
}
