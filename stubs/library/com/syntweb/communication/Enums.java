// Stand-in replacement of the outside library com.syntweb.communication: the shared enums.
package com.syntweb.communication;

public class Enums {

	/** Weight state of a frame: ST, US, OL, UL, TL in the protocol. */
	public enum eWeigthState { Stable, Unstable, Overload, Underload, Tilt }
}
