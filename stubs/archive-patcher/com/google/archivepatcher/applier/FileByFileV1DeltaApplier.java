/*
 * Stand-in for archive-patcher's FileByFileV1DeltaApplier, which no registry serves here. It holds
 * only what download/diff/DiffHelper.kt calls and hands the work on to the bsdiff package
 * io.sigpipe:jbsdiff: the delta it reads is a jbsdiff patch (DiffHelper has already inflated the
 * raw-deflated patch file), applied to the whole old file.
 */
package com.google.archivepatcher.applier;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import org.apache.commons.compress.compressors.CompressorException;

public class FileByFileV1DeltaApplier {
  /** tempDir is where the real applier keeps its temporary files; the bsdiff patch works in memory. */
  public FileByFileV1DeltaApplier(File tempDir) {}

  /** Writes the new file, made from {@code oldBlob} and the delta, to {@code newBlobOut}. */
  public void applyDelta(File oldBlob, InputStream deltaIn, OutputStream newBlobOut) throws IOException {
    byte[] oldBytes = Files.readAllBytes(oldBlob.toPath());
    byte[] delta = deltaIn.readAllBytes();
    try {
      Patch.patch(oldBytes, delta, newBlobOut);
    } catch (CompressorException | InvalidHeaderException e) {
      throw new IOException("invalid delta", e);
    }
    newBlobOut.flush();
  }
}
