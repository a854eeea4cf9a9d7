package org.enhydra.shark.api;

/** Stand-in for the workflow engine's transaction handle. */
public class SharkTransaction {
}
