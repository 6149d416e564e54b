/*
 * Writes one zip archive from one or more source paths. Every constructor opens the output stream
 * once and passes each source to zipFiles, which skips hidden files and either recurses or takes
 * one directory level. zipOneFile then copies each file into its own entry. On an IOException the
 * failed flag is set and the exception rethrown, and closeFiles, run in finally, closes both
 * streams and deletes the partial archive.
 */
package org.dratedor.util.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFiles {

    private static final String ZIP_CANCELLED = "Zip operation cancelled";

    private FileOutputStream fos;
    private  String  outputFileName;
    private ZipOutputStream zipOut;
    private String relativeTo;
    private ZipObserver observer;
    /**
     * Set only when an IOException escapes a constructor; closeFiles then deletes the output file.
     */
    private boolean failed;

    public ZipFiles(String source, String zipFileName) throws IOException {
        this(source,zipFileName,false);
    }

    public ZipFiles(String source, String zipFileName, boolean recurseDirs) throws IOException {
        try {
            openZipFile(zipFileName);
            zipFiles(source,zipFileName,recurseDirs);
        }
        catch (IOException ex) {
            failed = true;
            throw ex;
        }  finally {
            closeFiles();
        }
    }

    public ZipFiles(String[] sources, String zipFileName) throws IOException  {
        this(sources,zipFileName,false);
    }

    public ZipFiles(String[] sources, String zipFileName, boolean recurseDirs) throws IOException {
        this(sources,zipFileName,recurseDirs,null);
    }

    public ZipFiles(String[] sources, String zipFileName, boolean recurseDirs, String relTo) throws IOException {

        // relTo is a path prefix cut from each file's absolute path to name its entry.
        relativeTo = relTo;
        try {
            openZipFile(zipFileName);
            for(String source: sources)  {
                zipFiles(source,zipFileName,recurseDirs);
            }
        } catch (IOException ex) {
            failed = true;
            throw ex;
        }   finally {
            closeFiles();
        }
    }

    public ZipFiles(List<String> sources, String zipFileName) throws IOException  {
        this(sources,zipFileName,false);
    }

    public ZipFiles(List<String> sources, String zipFileName, boolean recurseDirs) throws IOException {
        this(sources,zipFileName,recurseDirs,null);
    }

    public ZipFiles(List<String> sources, String zipFileName, boolean recurseDirs, String relTo) throws IOException {
        this(sources,zipFileName,recurseDirs,relTo,null);
    }

    public ZipFiles(List<String> sources, String zipFileName, boolean recurseDirs, String relTo, ZipObserver runObserver) throws IOException {

        relativeTo = relTo;
        // Only this constructor sets an observer; the others leave it null, so they can't be
        // cancelled.
        observer = runObserver;

        try  {
            openZipFile(zipFileName);

            for(String source: sources) {
                zipFiles(source,zipFileName,recurseDirs);
            }
        }
        catch (IOException ex) {
            failed = true;
            throw ex;
        }
        finally {
            closeFiles();
        }
    }

    private void zipFiles(String source, String zipFileName) throws IOException {
        zipFiles(source,zipFileName,false);
    }

    private void zipFiles(String source, String zipFileName, boolean recurseDirs) throws IOException {
        File fileToZip = new File(source);
        zipFiles(fileToZip,fileToZip.getName(),zipOut,recurseDirs);
    }

    private void zipFiles(File fileToZip, String fileName, ZipOutputStream zipOut, boolean recurseDirs) throws IOException {

        // Hidden files and hidden directories are left out, with none of their contents.
        if (fileToZip.isHidden()) {
            return;
        }

        // In recursive mode each directory gets its own entry ending in '/', then its children are
        // added under it, e.g. directory "docs" holding "a.txt" gives "docs/" and "docs/a.txt".
        if (recurseDirs && fileToZip.isDirectory()) {
            if (fileName.endsWith("/")) {
                zipOut.putNextEntry(new ZipEntry(fileName));
                zipOut.closeEntry();
            } else {
                zipOut.putNextEntry(new ZipEntry(fileName + "/"));
                zipOut.closeEntry();
            }
            File[] children = fileToZip.listFiles();
            for (File childFile : children) {
                zipFiles(childFile, fileName + "/" + childFile.getName(), zipOut, recurseDirs);
            }
            return;
        }

        // Without recursion a directory adds no entry of its own, only its direct non-hidden
        // files, and its subdirectories are skipped.
        if (fileToZip.isDirectory()) {
            File[] children = fileToZip.listFiles();
            for (File childFile : children) {
                if (!childFile.isDirectory() && !childFile.isHidden()) {
                    zipOneFile(childFile, fileName + "/" + childFile.getName(), zipOut);
                }
            }
            return;
        }
        else {
        	zipOneFile(fileToZip, fileName, zipOut);
        }
    }

    private void zipOneFile(File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {

       // Cancellation is checked before each file is opened and again after it is copied; either
       // throw marks the run failed, so the archive is deleted.
       if (observer != null) {
           if (observer.isCancelled()) {
               throw new IOException(ZIP_CANCELLED);
           }
           observer.currentFile(fileToZip.getAbsolutePath(),fileName);
       }

       FileInputStream fis = new FileInputStream(fileToZip);

       // The entry name becomes the absolute path minus that many leading characters, e.g.
       // "/home/u/" with "/home/u/docs/a.txt" gives "docs/a.txt"; directory entries keep their own
       // names.
       if (relativeTo != null) {
           fileName = fileToZip.getAbsolutePath().substring(relativeTo.length());
       }

       ZipEntry zipEntry = new ZipEntry(fileName);
       zipOut.putNextEntry(zipEntry);

       // The file is copied in 10 KiB chunks until read returns -1.
       byte[] bytes = new byte[1024 * 10];
       int length;
       while ((length = fis.read(bytes)) >= 0) {
           zipOut.write(bytes, 0, length);
       }
       fis.close();

       if (observer != null && observer.isCancelled()) {
           throw new IOException(ZIP_CANCELLED);
       }
   }

    private void openZipFile(String zipFileName) throws IOException {
        // The guard makes a second call a no-op, so all sources go into the stream opened first.
        if (fos == null) {
                outputFileName = zipFileName;
                fos = new FileOutputStream(zipFileName);
                zipOut = new ZipOutputStream(fos);
        }
    }

    private void closeFiles() {

        // Each close has its own try, so a failure on one still lets the other close and the
        // delete run.
        if (zipOut != null) {
            try  {
                zipOut.close();
            }
            catch (Exception ex)  {
                ex.printStackTrace();
            }
        }

        if (fos != null) {
            try {
                fos.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Deletion happens after both streams are closed; its result and errors are ignored.
        if (failed) {
            try {
                File zFile = new File(outputFileName);
                zFile.delete();
            }
            catch (Throwable ex) {
                // ignore
            }
        }
    }
}
