/*
 * A plain holder whose three public floats the constructor sets and any code may change
 * afterwards.
 */
package com.siemens.wifiposition;

/**
 * A position in the building, relative coordinates in metres as the position server sends them.
 */
public class Position
{
  public float x;
  public float y;
  public float z;

  public Position(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
}
