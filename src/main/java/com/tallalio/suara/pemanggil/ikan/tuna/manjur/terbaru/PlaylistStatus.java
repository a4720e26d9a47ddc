/*
 * Names each state of a playlist's load, expand and save steps, including the error and cancelled
 * outcome of each.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * The playlist manager's status. Its name is what the manager persists and broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
