package com.umeng.update;

/**
 * Stand-in for Umeng's update SDK, which no registry serves: the details of a newer version.
 * The stand-in never finds one, so it carries nothing.
 */
public class UpdateResponse {
}
