/*
 * Kinds of baseline content, from firmware and patches to images and groups.
 */
package com.vmware.vum.client;

public enum BaselineContent {

   FIRMWARE,
   EXTENSION,
   PATCH,
   IMAGE,
   GROUP,
   OTHER
}
