/*
 * Checked exception that carries only a message, with no other state.
 */
package com.jalvazo.jira.servicedesk.refinedtheme.utils;

public class UniqueConstraintException extends Exception {
  public UniqueConstraintException(String message) {
    super(message);
  }
}
