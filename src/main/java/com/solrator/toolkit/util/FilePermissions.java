package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The access level given to files the toolkit creates (profiles, for example). The system default
 * level leaves a new file as the operating system made it.
 */
public class FilePermissions {

  /**
   * Who may read and write a new file: its owner, the owner's group, everybody, or whatever the
   * system gives by default.
   */
  public enum FILE_ACCESS {
    OWNER,
    GROUP,
    ALL,
    SYSTEM_DEFAULT
  }

  private FILE_ACCESS level = FILE_ACCESS.SYSTEM_DEFAULT;

  public FilePermissions() {
  }

  public boolean isSystemDefaultLevel() {
    return level == FILE_ACCESS.SYSTEM_DEFAULT;
  }

  public FILE_ACCESS getAccessLevel() {
    return level;
  }

  /**
   * Sets the access level. A level already chosen stays unless reset is given. Returns whether
   * the level was set.
   */
  public boolean setAccessLevel(FILE_ACCESS level, boolean reset) throws UserFatalException {
    if (level == null) {
      throw new UserFatalException("The file access level is required (cannot be null)");
    }
    if (!reset && !isSystemDefaultLevel()) {
      return false;
    }
    this.level = level;
    return true;
  }

  /**
   * Gives the file the access of this level, through POSIX permissions or an ACL, whichever the
   * file system keeps.
   */
  public void setFilePermissions(File file) throws IOException {
    if (isSystemDefaultLevel()) {
      return;
    }
    Path path = file.toPath();
    switch (accessControlKind()) {
      case POSIX:
        String perms;
        switch (FileAccessOrdinals.ORDINAL_MAP[level.ordinal()]) {
          case 1: perms = "rw-------"; break;
          case 2: perms = "rw-rw----"; break;
          case 3: perms = "rw-rw-rw-"; break;
          default: return;
        }
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(perms));
        break;
      case ACL:
        // Only the owner level narrows an ACL; the others keep what the file inherited.
        if (level == FILE_ACCESS.OWNER) {
          AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
          UserPrincipal owner = Files.getOwner(path);
          Set<AclEntryPermission> all = EnumSet.allOf(AclEntryPermission.class);
          AclEntry entry = AclEntry.newBuilder().setType(AclEntryType.ALLOW)
              .setPrincipal(owner).setPermissions(all).build();
          view.setAcl(Collections.singletonList(entry));
        }
        break;
      default:
        break;
    }
  }

  static AccessControlKind accessControlKind() {
    Set<String> views = FileSystems.getDefault().supportedFileAttributeViews();
    if (views.contains("posix")) {
      return AccessControlKind.POSIX;
    }
    if (views.contains("acl")) {
      return AccessControlKind.ACL;
    }
    return AccessControlKind.UNKNOWN;
  }
}
