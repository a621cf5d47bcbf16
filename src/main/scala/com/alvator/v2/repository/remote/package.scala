/*
 * Maps the remote repository, file system, file and link types onto their DaCapo counterparts.
 */
package com.alvator.v2.repository

// --------------------------------------------------------------------------

package object remote {
  type RemoteRepository = DaCapoRepository
  type RemoteFileSystem = DaCapoFileSystem
  type RemoteFileObject = DaCapoFileObject
  type RemoteLinkObject = DaCapoLinkObject
}
