package com.telralix.nexus.staging.internal.rules;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.sonatype.nexus.proxy.item.FileContentLocator;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * Rule evaluator which checks an archive file (e.g. an uploaded zip or jar file that contains other files) for paths
 * that attempt to traverse the file system upwards rather than stay within the unpacking directory.
 */
@Named("no-traversal-paths-in-archive-file")
@Singleton
public class NoTraversalPathsInArchiveFileRuleEvaluator
    extends AbstractStagingRuleEvaluator
{

  private int backwardsDepth;

  @Inject
  public NoTraversalPathsInArchiveFileRuleEvaluator(@Named("${staging.rule.no.traversal.backwards.depth:-2}") int backwardsDepth) {
    // A zero or negative depth becomes 1, so a single "../" flags an entry.
    this.backwardsDepth = backwardsDepth > 0 ? backwardsDepth : 1;
  }

  @Override
  protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(final Repository repository,
                                                                  final RuleResult ruleEvaluationResult)
  {
    return new NoTraversalPathsInArchiveFileRuleWalkerProcessor(repository, ruleEvaluationResult, backwardsDepth);
  }

  @Override
  protected WalkerFilter getWalkerFilter() {
    return null;
  }

  @VisibleForTesting
  protected void setBackwardsDepth(final int backwardsDepth) {
    // Not clamped here. A non-positive value behaves like 1 anyway, because the count starts at 1.
    // Only processors created afterwards see the new value.
    this.backwardsDepth = backwardsDepth;
  }

  private class NoTraversalPathsInArchiveFileRuleWalkerProcessor
      extends AbstractPOMStagingRuleWalkerProcessor
  {
    private static final String DOT_DOT_SLASH = "../";

    private final int backwardsDepth;

    NoTraversalPathsInArchiveFileRuleWalkerProcessor(final Repository repository,
                                                     final RuleResult ruleEvaluationResult,
                                                     final int backwardsDepth)
    {
      super(repository, ruleEvaluationResult);
      this.backwardsDepth = backwardsDepth;
    }

    @Override
    public void processFileItem(final WalkerContext context, final StorageFileItem item) throws Exception {
      // The buffered stream supports mark/reset. CompressorStreamFactory uses that to detect the
      // format, so the catch below can rewind to the start.
      try (InputStream is = new BufferedInputStream(item.getInputStream())) {
        // Buffered again because archive format detection also needs mark support on the
        // decompressed stream.
        try (InputStream compressorIs = new BufferedInputStream(
            new CompressorStreamFactory().createCompressorInputStream(is))) {
          processArchive(compressorIs, item);
        }
        catch (CompressorException ce) {
          // not a compressed stream
          // reset inputstream
          is.reset();
          // The raw bytes are tried as an uncompressed archive.
          processArchive(is, item);
        }

      }
      catch (IOException e) {
        // An unreadable file fails the rule instead of being skipped silently.
        String errorString = "Unable to process file " + item.getPath() + ": " + e.getMessage();
        getRuleResult().addFailure(errorString);
        log.warn(errorString, e);
      }
    }

    private void processArchive(final InputStream is, final StorageFileItem item) throws IOException {
      // Only entry names are read. Nothing is extracted.
      try (ArchiveInputStream archiveIs = new ArchiveStreamFactory().createArchiveInputStream(is)) {
        ArchiveEntry entry = archiveIs.getNextEntry();
        while (entry != null) {
          validateEntryName(entry.getName(), item.getPath());
          entry = archiveIs.getNextEntry();
        }
      }

      catch (ArchiveException e) {
        // This is a potentially very wide catch, because we may get a "No archiver found" when providing the wrong
        // stream type for the format
        if (item.getContentLocator() instanceof FileContentLocator) {
          // 7z cannot be read from a stream and needs the file itself. Content not backed by a
          // file is never checked as 7z.
          final File archiveFile = ((FileContentLocator) item.getContentLocator()).getFile();
          try (SevenZFile sevenZFile = new SevenZFile(archiveFile)) {
            SevenZArchiveEntry entry = sevenZFile.getNextEntry();
            while (entry != null) {
              validateEntryName(entry.getName(), item.getPath());
              entry = sevenZFile.getNextEntry();
            }
          }
          catch (IOException ioe) {
            // Most non-archive files end up here. The bad-signature case is not logged.
            maybeLog7zException(ioe, "Failure checking for 7zip archive on binary " + item.getPath());
          }
        }
        else {
          maybeLogException(e, "Failure checking for archive on binary " + item.getPath());
        }
      }
    }

    private void validateEntryName(final String name, final String archiveName) {
      String path;
      try {
        // normalize the path for consistent comparisons
        path = Paths.get(name).normalize().toString();
        // Need to convert back to fwd slashes, because windows style paths
        // would be left alone (and bypass the path check on Windows)
        path = path.replace("\\", "/");
      }
      catch (Exception e) {
        // need to use the original in this case, since we can't normalize
        path = name;
        // this is unlikely, but almost certainly a bad path anyway
        log.debug("Paths could not parse file path " + name, e);
      }

      // Example with depth 2: "../../x" finds "../" at 0 and then at 3, so it is flagged. "../x"
      // finds no second match, so it passes.
      int foundIndex = path.indexOf(DOT_DOT_SLASH);
      int count = 1;

      // the entry is flagged once this string occurs `backwardsDepth` times
      while (foundIndex > -1 && count < backwardsDepth) {
        // Continues the search just past the previous match.
        foundIndex = path.indexOf(DOT_DOT_SLASH, foundIndex + 1);
        count++;
      }

      // A match remains only when at least backwardsDepth occurrences were found.
      if (foundIndex > -1) {
        String errorString = "Illegal path in archive file(" + archiveName + "): " + name;
        getRuleResult().addFailure(errorString);
        log.warn(errorString);
      }
    }

    private void maybeLogException(final Exception e, final String message) {
      // Only worry about IOExceptions, other Exceptions are likely artifacts of
      // trying to parse a non-archive type
      if (e.getCause() instanceof IOException) {
        log.error(message, e);
      }
    }

    private void maybeLog7zException(final IOException e, final String message) {
      // A null message is logged. Only the bad-signature case stays silent.
      if (e.getMessage() == null || !e.getMessage().contains("Bad 7z signature")) {
        log.error(message, e);
      }
    }
  }
}
