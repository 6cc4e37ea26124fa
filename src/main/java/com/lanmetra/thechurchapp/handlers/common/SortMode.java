/*
 * Defines five sort mode constants, with NONE as one of them.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum SortMode
{
	DEFAULT,
	IMAGE,
	POSITION,
	DATE,
	NONE
}
