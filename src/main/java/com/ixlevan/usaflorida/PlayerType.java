package com.ixlevan.usaflorida;

/**
 * How a station plays its tracks; PodcastPreferences gives the value a station keeps.
 */
public enum PlayerType
{
   STREAM
}
