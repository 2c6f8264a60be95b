// Stand-in for Firebase Analytics' consent statuses.
package d4;

public enum a_2 { GRANTED, DENIED }
