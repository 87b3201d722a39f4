package jp.co.telrinia.smapri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Provides static methods
 * that extract all files
 * from a Zip archive file.
 */
public class FormatArchive {
    /**
     * Extracts all files
     * from a Zip archive file
     * and stores them to the directory
     * designated by the second argument,
     * and loads INDEX.XML file
     * from the directory
     * into an {@link Index} object
     * and returns it.
     * <p>
     * An existing INDEX.XML
     * in the directory
     * and existing files
     * with the same names as the archive entries
     * are deleted
     * before the new files are stored.
     * <p>
     * Exceptions will be thrown
     * under the following conditions.<br>
     * (1) {@code archivePathName} is {@code null} -
     * {@code IllegalArgumentException} is thrown.<br>
     * (2) {@code storedDirectoryPath} is {@code null} -
     * {@code IllegalArgumentException} is thrown.<br>
     * (3) {@code archivePathName} is empty -
     * {@code IllegalArgumentException} is thrown.<br>
     * (4) {@code storedDirectoryPath} is empty -
     * {@code IllegalArgumentException} is thrown.<br>
     * (5) A Zip archive file is not found in {@code archivePathName} -
     * {@code IOException} is thrown.<br>
     * (6) A directory cannot be created in {@code storedDirectoryPath} -
     * {@code IOException} is thrown.<br>
     * (7) A file cannot be opened for writing -
     * {@code IOException} is thrown.<br>
     * (8) Error occurs when processing extracting -
     * {@code IOException} is thrown.<br>
     * (9) A file name in the archive is incorrectly encoded in UTF-8 -
     * {@code UTFDataFormatException} is thrown.<br>
     * (10) An entry would be stored outside of {@code storedDirectoryPath} -
     * {@code IOException} is thrown.<br>
     * (11) Loading INDEX.XML fails -
     * the exception thrown by {@link Index#load()} is thrown.<br>
     *
     * @param archivePathName path and name of the Zip archive file to be extracted
     * @param storedDirectoryPath path of destination directory
     * @return an Index object loaded from the extracted INDEX.XML
     * @throws IOException
     * @throws InvalidXMLDocumentException
     * @see FormatArchive#extract(File, File)
     */
    public static Index extract(String archivePathName, String storedDirectoryPath) throws IOException, InvalidXMLDocumentException {
        // The null checks come first because the empty checks call length() on the same arguments.
        if (archivePathName == null) {
            final String message = String.format(ExceptionMessages.getArgumentIsNullString(), "archivePathName");		//$NON-NLS-1$
            throw new IllegalArgumentException(message);
        }
        if (storedDirectoryPath == null) {
            final String message = String.format(ExceptionMessages.getArgumentIsNullString(), "storedDirectoryPath");	//$NON-NLS-1$
            throw new IllegalArgumentException(message);
        }
        // Empty paths are rejected only in this overload; the File overload checks for null but
        // not for empty paths.
        if (archivePathName.length() <= 0) {
            final String message = ExceptionMessages.getArchiveFilePathNotSpecifiedString();
            throw new IllegalArgumentException(message);
        }
        if (storedDirectoryPath.length() <= 0) {
            final String message = ExceptionMessages.getStoredDirectoryOfArchiveFileNotSpecifiedString();
            throw new IllegalArgumentException(message);
        }
        return FormatArchive.extract(new File(archivePathName), new File(storedDirectoryPath));
    }

    /**
     * Extracts all files
     * from a Zip archive file
     * and stores them to a directory
     * that is designated by the second argument,
     * and loads INDEX.XML file
     * from the directory
     * into an {@link Index} object
     * and returns it.
     * <p>
     * An existing INDEX.XML
     * in the directory
     * and existing files
     * with the same names as the archive entries
     * are deleted
     * before the new files are stored.
     * <p>
     * Exceptions will be thrown
     * under the following conditions.<br>
     * (1) {@code archive} is {@code null} -
     * {@code IllegalArgumentException} is thrown.<br>
     * (2) {@code storedDirectory} is {@code null} -
     * {@code IllegalArgumentException} is thrown.<br>
     * (3) A Zip archive file is not found in {@code archive} -
     * {@code IOException} is thrown.<br>
     * (4) A directory cannot be created in {@code storedDirectory} -
     * {@code IOException} is thrown.<br>
     * (5) A file cannot be opened for writing -
     * {@code IOException} is thrown.<br>
     * (6) Error occurs when processing extracting -
     * {@code IOException} is thrown.<br>
     * (7) A file name in the archive is incorrectly encoded in UTF-8 -
     * {@code UTFDataFormatException} is thrown.<br>
     * (8) An entry would be stored outside of {@code storedDirectory} -
     * {@code IOException} is thrown.<br>
     * (9) Loading INDEX.XML fails -
     * the exception thrown by {@link Index#load()} is thrown.<br>
     *
     * @param archive a Zip archive file to be extracted
     * @param storedDirectory a directory object for storing extracted files
     * @return an Index object loaded from the extracted INDEX.XML
     * @throws IOException
     * @throws InvalidXMLDocumentException
     * @see FormatArchive#extract(String, String)
     */
    public static Index extract(File archive, File storedDirectory) throws IOException, InvalidXMLDocumentException {
        if (archive == null) {
            final String message = String.format(ExceptionMessages.getArgumentIsNullString(), "archive");				//$NON-NLS-1$
            throw new IllegalArgumentException(message);
        }
        if (storedDirectory == null) {
            final String message = String.format(ExceptionMessages.getArgumentIsNullString(), "storedDirectory");		//$NON-NLS-1$
            throw new IllegalArgumentException(message);
        }

        // isFile() is false both for a missing path and for a directory, so either is reported
        // before anything is deleted.
        if (archive.isFile() == false) {
            final String message = String.format(ExceptionMessages.getFileNotFoundString(), archive.getPath());
            throw new FileNotFoundException(message);
        }

        // INDEX.XMLが存在するなら削除する。
        final File indexFile = new File(storedDirectory.getPath(), "INDEX.XML");	//$NON-NLS-1$
        // The old INDEX.XML is removed before extracting, so the Index loaded below never reads a
        // file left over from an earlier extraction.
        deleteFile(indexFile);

        final ZipInputStream inputStream = new ZipInputStream(new FileInputStream(archive));
        try {
            ZipEntry entry = inputStream.getNextEntry();
            while (entry != null) {
                // Directory entries are skipped; createFileFromZip creates each file's parent
                // directories as needed.
                if (entry.isDirectory() == false) {
                    // createFileFromZip reads only up to the end of the current entry;
                    // getNextEntry then advances to the next one.
                    createFileFromZip(inputStream, FormatArchive.getFileFromZipEntry(storedDirectory, entry));
                }
                entry = inputStream.getNextEntry();
            }
        }
        catch (UTFDataFormatException e) {
            // The replacement exception carries a localized message; the original exception is not
            // attached as its cause.
            final String message = ExceptionMessages.getIncorrectlyEncodedUTF8FileNameString();
            final UTFDataFormatException exception = new UTFDataFormatException(message);
            throw exception;
        }
        finally {
            // The archive is closed even when an entry fails; files already extracted stay in the
            // directory.
            inputStream.close();
        }

        // INDEX.XMLを読み込んで返す。
        final Index index = new Index(indexFile);
        // Load errors propagate only after every entry has been written.
        index.load();

        return index;
    }

    /**
     * Deletes the file
     * designated by {@code file}.
     * If it is a directory,
     * its contents are deleted recursively
     * before the directory itself.
     *
     * @param file
     */
    private static void deleteFile(File file) {
        // Null and missing paths are a no-op, so callers may call this without checking first.
        if (file == null || file.exists() == false) {
            return;
        }

        // もしディレクトリなら再帰的に削除する。
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            for (File f : files) {
                FormatArchive.deleteFile(f);
            }
        }

        // ファイルを削除する。
        // （指定されたパスがディレクトリであっても、
        // その時点でディレクトリは空のはずなので、
        // ここで安全にディレクトリを削除できる。）
        file.delete();
    }

    /**
     * Gets a {@link File File} object
     * from a {@link ZipEntry ZipEntry} object.
     *
     * @param storedDirectory A directory designate the stored directory
     * @param entry A zip entry to be converted to a File object
     * @return A File object converted from the zip entry
     * @throws IOException if the entry would be stored outside of the stored directory
     */
    private static File getFileFromZipEntry(File storedDirectory, ZipEntry entry) throws IOException {
        // 識別子を取り出して、システム標準のデリミタに置き換える。
        String fileName = entry.getName();
        // Zip entry names use '/' as the separator, so on platforms with another separator they
        // are converted before the path is built.
        if (File.separatorChar != '/')
            fileName = fileName.replace('/', File.separatorChar);

        // 保存用のディレクトリパスが未指定の場合は、
        // カレントディレクトリを指定に使う。
        File file = null;
        // extract rejects a null storedDirectory, so when called from there this branch and the
        // containment check's null guard are never taken.
        if (storedDirectory == null)
            file = new File(fileName);
        else
            file = new File(storedDirectory.getPath(), fileName);

        // 保存用のディレクトリの外に出るエントリは拒否する。
        if (storedDirectory != null) {
            // Canonical paths resolve ".." parts and symbolic links, so an entry such as "../x" is
            // judged by where it would actually be written.
            String basePath = storedDirectory.getCanonicalPath();
            // The trailing separator makes the prefix test exact: a base of "/out" would otherwise
            // also accept "/out2/x".
            if (basePath.endsWith(File.separator) == false)
                basePath = basePath + File.separator;
            if (file.getCanonicalPath().startsWith(basePath) == false)
                throw new IOException("Zip entry is outside of the target directory: " + entry.getName());	//$NON-NLS-1$
        }

        return file;
    }

    /**
     * Stores a file
     * that is included
     * in a Zip archive file
     * designated by a ZipInputStream object,
     * into a file
     * designated by a File object,
     * and this method
     * assures a directory
     * for storing the file.
     * <p>
     * If there is an existing file
     * with the same name
     * under the destination directory,
     * the existing file will be overwritten.
     *
     * @param inputStream a stream object for a zip file
     * @param file A File object including a destination path for storing the file
     * @throws IOException
     */
    private static void createFileFromZip(ZipInputStream inputStream, File file) throws IOException {
        // ファイルがあるなら削除する。
        if (file.exists())
            FormatArchive.deleteFile(file);

        // 必要であれば、
        // ファイルを保存するディレクトリを作成する。
        final String parent = file.getParent();
        File fileDirectory = null;
        // getParent() is null for a bare file name with no directory part; then no directory is
        // created.
        if (parent == null)
            fileDirectory = null;
        else
            fileDirectory = new File(parent);

        // ディレクトリが存在しなければ生成する。
        if (fileDirectory != null && fileDirectory.isDirectory() == false) {
            // mkdirs creates all missing ancestors; a false result is reported as
            // FileNotFoundException, which is an IOException.
            final boolean status = fileDirectory.mkdirs();
            if (status == false) {
                final String message = String.format(ExceptionMessages.getDirectoryNotCreatedString(), fileDirectory);
                throw new FileNotFoundException(message);
            }
        }

        // ファイルを開く。
        FileOutputStream outputStream = null;
        try {
            // A failure to open is rethrown with a localized message naming the file.
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            final String message = String.format(ExceptionMessages.getFileNotCreatedString(), file.getPath());
            throw new FileNotFoundException(message);
        }

        // ファイルを作成する。
        try {
            // Copies in 8 KB chunks; read returns -1 at the end of the current entry, which ends
            // the loop.
            final byte[] buffer = new byte[8192];
            int len = inputStream.read(buffer);
            while (len > 0) {
                outputStream.write(buffer, 0, len);
                len = inputStream.read(buffer);
            }
            outputStream.close();
        }
        catch (IOException e) {
            // On a read or write failure the partly written file is closed and deleted, and the
            // same exception is rethrown.
            e.printStackTrace();
            outputStream.close();
            file.delete();
            throw e;
        }
    }
}
