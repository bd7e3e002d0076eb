package com.kwai.buff.model;

/**
 * Posted by BuffLaunchActivity when it shows its permission page.
 */
public class PermissionPageShownEvent {
}
