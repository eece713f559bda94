package com.vmware.vum.client.compliance.dto;

import com.vmware.vum.client.KeyValuePair;

/**
 * Holds information about the VUM remediation log message.
 */
public class VumLocalizableMessage {
   /** Unique identifier for the message. */
   public String key;
   /** Parameters of the message. */
   public KeyValuePair[] parameters;
}
