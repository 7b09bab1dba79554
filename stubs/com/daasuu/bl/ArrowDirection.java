// Replacement for com.daasuu:BubbleLayout's ArrowDirection (not served): the side of a
// BubbleLayout its arrow points from.
package com.daasuu.bl;

public enum ArrowDirection {
	LEFT,
	RIGHT
}
