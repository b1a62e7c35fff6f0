/*
 * Moves the requested items into a destination directory through the inherited file-movement
 * logic, first creating that directory.
 */
package com.norvovik.powergrasp.tasks;

import com.norvovik.powergrasp.file.FilePath;

import java.util.List;

class TempFileUnpackingTask
    extends FileMovementTask {
  
  private final FilePath destination;
  
  TempFileUnpackingTask(TaskFragment taskFragment,
                        List requestedItems,
                        ArchiveProvider defaultArchive,
                        FilePath destination) {
    // The destination goes to the parent along with an empty archive provider, a null and two
    // false flags.
    super(taskFragment,
          requestedItems,
          defaultArchive,
          destination,
          ArchiveProvider.empty(),
          null,
          false,
          false);
    // Kept so perform can reach the destination before delegating.
    this.destination = destination;
  }
  
  @Override
  TaskResult perform()
      throws TaskExecutionException {
    // The temporary destination has to exist before files are moved into it
    FileUtils.ensureDirectory(toFileItem(destination));
    return super.perform();
  }
}
