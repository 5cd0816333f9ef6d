/*
 * Comparison modes for testing a voxel value against a threshold.
 */
package main.seggen.connect.connectivity.components;

public enum CompareType
{
  LOWER,
  LOWER_OR_EQUALS,
  EQUALS,
  GREATER_OR_EQUALS,
  GREATER
}
