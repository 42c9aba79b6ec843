/*
 * Stores uploaded files on disk under UUID-based names, records them as attach-file rows through
 * the DAO, and serves them back as single resources or as an in-memory zip. At startup,
 * afterPropertiesSet builds the default root directory and, when enabled, a map from download type
 * to its own custom directory. On upload, store picks the directory for the download type and
 * leaves it in a per-thread slot. save then reads that slot to record the file's directory beside
 * the generated id, so store must run before that read on the same thread. Downloads rebuild the
 * path from the stored directory and id, and each download can be written as a usage log to the
 * database or the access logger.
 */
package com.samsung.resource.impl;

import com.samsung.accesslog.AccessLogService;
import com.samsung.accesslog.entity.SysUseLog;
import com.samsung.accesslog.enums.ReqType;
import com.samsung.authentication.Account;
import com.samsung.batch.enums.LogFlag;
import com.samsung.common.IdGenService;
import com.samsung.common.util.WebUtil;
import com.samsung.core.entity.PagingResult;
import com.samsung.resource.FileManagerException;
import com.samsung.resource.FileManagerService;
import com.samsung.resource.dao.FileManagerDao;
import com.samsung.resource.dto.FileManagerSearchDto;
import com.samsung.resource.entity.AttachFile;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileManagerServiceImpl implements FileManagerService, InitializingBean {

  private static final Logger log = LogManager.getLogger(FileManagerServiceImpl.class);

  /**
   * Absolute, normalized default upload directory built from fileUploadPath; it is also the
   * fallback directory for downloads whose recorded path is blank.
   */
  private Path rootPath;
  /**
   * Per-thread directory chosen by the most recent upload on this thread; save reads it to fill
   * the file path column.
   */
  private final ThreadLocal<Path> rootUploadPath = new ThreadLocal<>();

  @Value("${common.upload-path}")
  private String fileUploadPath;

  /**
   * Number of leading file-id characters used as a subdirectory name; 0 or less stores files flat
   * in the directory.
   */
  @Value("${common.upload.directory-name-len}")
  private int directoryNameLen;

  @Value("${custom.upload-path.enabled}")
  private boolean customUploadPathEnabled;

  /**
   * Comma-separated key=path pairs, parsed only when customUploadPathEnabled is true.
   */
  @Value("${custom.upload-path}")
  private String customUploadPaths;

  /**
   * Stays null unless customUploadPathEnabled is true; resolveUploadPath reads it only under the
   * same flag.
   */
  private Map<String, String> customUploadPathMap;

  @Value("${node-id}")
  private String node;

  @Value("${access-log.store-type}")
  private String storeType;

  private final FileManagerDao fileManagerDao;

  private final IdGenService idGenService;

  private final AccessLogService accessLogService;

  private final WebUtil webUtil;

  public FileManagerServiceImpl(FileManagerDao fileManagerDao, IdGenService idGenService, AccessLogService accessLogService, WebUtil webUtil) {
    this.fileManagerDao = fileManagerDao;
    this.idGenService = idGenService;
    this.accessLogService = accessLogService;
    this.webUtil = webUtil;
  }

  @Override
  public void afterPropertiesSet() {
    // Custom directories are created before the root, and any failure throws, which stops bean
    // initialization.
    if (customUploadPathEnabled) {
      customUploadPathMap = new HashMap<>();

      String[] customUploadPathArr = StringUtils.tokenizeToStringArray(customUploadPaths, ",");
      if (customUploadPathArr != null) {
        for (String customUploadPath : customUploadPathArr) {
          // Spring's split cuts at the first "=" only and returns null when there is none, so an
          // entry without "=" is skipped. For example, "report=/data/report" maps key "report" to
          // "/data/report".
          String[] customPaths = StringUtils.split(customUploadPath, "=");
          if (customPaths != null) {
            //customPaths[0] : key, customPaths[1] : custom upload path
            customUploadPathMap.put(customPaths[0], customPaths[1]);

            try {
              Files.createDirectories(Paths.get(customPaths[1]).toAbsolutePath().normalize());
              log.debug("Custom upload path created : {}", customPaths[1]);
            } catch (IOException e) {
              throw new FileManagerException("Could not initialize CUSTOM upload path", e);
            }
          }
        }
      }
    }

    // The root is created on every startup whether or not custom paths are enabled;
    // createDirectories does nothing if the directory already exists.
    this.rootPath = Paths.get(this.fileUploadPath).toAbsolutePath().normalize();
    try {
      Files.createDirectories(rootPath);
    } catch (IOException e) {
      throw new FileManagerException("Could not initialize upload path", e);
    }

  }

  /**
   * 단일 파일 업로드
   * @param downloadType - 테이블 정보 _TYPE
   * @param file - 업로드 파일 데이터 정보
   */
  @Transactional
  @Override
  public AttachFile save(String downloadType, MultipartFile file){
    return save(downloadType, null, file);
  }

  /**
   * 단일 파일 업로드
   * @param downloadType - 테이블 정보 _TYPE
   * @param refId - 관련 테이블 pk id
   * @param file - 업로드 파일 데이터 정보
   */
  @Transactional
  @Override
  public AttachFile save(String downloadType, String refId, MultipartFile file) {
    //업로드된 파일 저장
    String fileId = store(file, downloadType);
    //파일 정보 테이블에 저장
    AttachFile attachFile = new AttachFile();
    attachFile.setDownloadType(downloadType);
    // Must follow store on the same thread, because store's path resolution is what sets this
    // value to the root or a custom directory.
    attachFile.setFilePathName(rootUploadPath.get().toString());
    // The generated UUID id is kept in the extension-name column and later passed back as the file
    // id to rebuild the disk path.
    attachFile.setFileExtensionName(fileId);
    attachFile.setFileName(file.getOriginalFilename());
    attachFile.setFileMimeTypeName(file.getContentType());
    attachFile.setFileSize(file.getSize());
    attachFile.setOwnerObjectPkId(refId);

    return fileManagerDao.insertFileInfo(attachFile);
  }

  /**
   * 다중 파일 업로드
   * @param downloadType - 테이블 정보 _TYPE
   * @param files - 업로드 파일 리스트
   */
  @Transactional
  @Override
  public List<AttachFile> save(String downloadType, List<MultipartFile> files){
    return save(downloadType, null, files);
  }

  /**
   * 다중 파일 업로드
   * @param downloadType - 테이블 정보 _TYPE
   * @param refId - 관련 테이블 pk id
   * @param files - 업로드 파일 리스트
   */
  @Transactional
  @Override
  public List<AttachFile> save(String downloadType, String refId, List<MultipartFile> files){
    List<AttachFile> attachFileList = new ArrayList<>();

    // Each file goes through the single-file save in order; the first failure throws and leaves
    // the list unfinished, and with the transaction the row inserts made so far are not kept.
    files.stream().forEach((MultipartFile file) -> {
        AttachFile attachFile = save(downloadType, refId, file);
        attachFileList.add(attachFile);
      });

    return attachFileList;
  }

  /**
   * 파일 업로드
   */
  @Transactional
  @Override
  public String store(MultipartFile file, String downloadType) {
    // The cleaned original name is used only in error messages; the disk name comes from the
    // random id, never from the client's name.
    String originalFileName = StringUtils.cleanPath(file.getOriginalFilename());

    try {
      if (file.isEmpty()) {
        throw new FileManagerException("Failed to save empty file: " + originalFileName);
      }

      //FileId, FilePath 생성
      String fileId = UUID.randomUUID().toString().replace("-", "");
      Path resourcePath = resolveUploadPath(fileId, downloadType);

      //temp 파일 생성
      Path tmpFilePath;
      try {
        // createFile throws if the path already exists, so an id collision fails here instead of
        // overwriting another file.
        tmpFilePath = Files.createFile(resourcePath);
      } catch (IOException e) {
        throw new FileManagerException("Failed to create temp file", e);
      }

      //temp 파일에 물리파일을 write
      try (InputStream in = file.getInputStream()) {
        // REPLACE_EXISTING is needed because the empty file was just created above; without it the
        // copy would fail on an existing target.
        Files.copy(in, tmpFilePath, StandardCopyOption.REPLACE_EXISTING);
      }

      return fileId;
    } catch (IOException e) {
      throw new FileManagerException("Failed to store file: " + originalFileName, e);
    }

  }

  @Transactional
  @Override
  public String store(MultipartFile file) {
    return store(file, null);
  }

  @Override
  public Resource getResource(String fileExtensionName, String filePathName) {
    //FilePath 생성
    Path resourcePath = resolveDownloadPath(fileExtensionName, filePathName);

    try {
      return new UrlResource(resourcePath.toUri());
    } catch (MalformedURLException e) {
      throw new FileManagerException("URL path is not valid", e);
    }
  }

  @Override
  public Resource getResource(String fileExtensionName, String fileId, String downloadType) {
    //해당 물리 파일 정보를 관리하는 파일 정보 테이블에서 데이터를 select
    AttachFile attachFile = this.getAttachFile(fileId, downloadType);
    return this.getResource(fileExtensionName, attachFile.getFilePathName());
  }

  @Override
  public Resource getResource(String fileExtensionName) {
    // A null directory makes resolveDownloadPath fall back to rootPath.
    return getResource(fileExtensionName, null);
  }

  @Override
  public AttachFile getAttachFile(String fileId, String downloadType) {
    return fileManagerDao.getAttachFile(fileId, downloadType);
  }

  @Override
  public List<AttachFile> getAttachFileList(String refId, String downloadType) {
    return fileManagerDao.getAttachFileList(refId, downloadType);
  }

  @Override
  public PagingResult<AttachFile> getDeleteAttachFileList(FileManagerSearchDto searchDto) {
    // Strips hyphens from the dates on the caller's dto itself, so "2020-01-31" is changed to
    // "20200131" before both queries.
    searchDto.setStartDate(searchDto.getStartDate().replace("-", ""));
    searchDto.setEndDate(searchDto.getEndDate().replace("-", ""));

    int totalCnt = fileManagerDao.getCountDeleteAttachFileList(searchDto);
    List<AttachFile> attachFileList = fileManagerDao.getDeleteAttachFileList(searchDto);

    // Each row's existence flag is set by checking the disk, which deleteAttachFile later uses to
    // decide whether to delete the file.
    attachFileList.forEach(file -> {
      Resource resource = getResource(file.getFileExtensionName(), file.getFilePathName());
      file.setFileExists(resource.exists());
    });

    return new PagingResult<>(searchDto.getPageIndex(), totalCnt, searchDto.getPageSize(), searchDto.getPageUnit(), attachFileList);
  }

  @Transactional
  @Override
  public void deleteAttachFile(List<AttachFile> files) {
    files.forEach(file -> {
      Resource resource = getResource(file.getFileExtensionName(), file.getFilePathName());
      try {
        // The disk file is removed only when flagged as existing. A failed delete is just logged,
        // and the info row is still deleted; any exception fails the whole call.
        if (file.isFileExists() && !resource.getFile().delete()) {
          log.warn("Failed to delete temp file for uploading excel file.");
        }
        //파일 info 정보 삭제
        fileManagerDao.deleteFile(file.getFileId());

      } catch (Exception e) {
        throw new FileManagerException("Failed to delete file id " + file.getFileId(), e);
      }
    });
  }

  //Upload path 구성
  private Path resolveUploadPath(String resourceFileId, String downloadType) {
    // This sets rootUploadPath for the current thread as a side effect. save() reads it right after
    // store() to record where the file went, so the two calls must stay in that order.
    rootUploadPath.set(rootPath);

    if (customUploadPathEnabled && StringUtils.hasText(downloadType)) {
      // Keys are unique in the map, so at most one value matches; no match joins to an empty
      // string, which keeps the root.
      String customUploadPath = customUploadPathMap.entrySet().stream()
          .filter(s -> downloadType.equals(s.getKey()))
          .map(Map.Entry::getValue)
          .collect(Collectors.joining());

      if (StringUtils.hasText(customUploadPath)) {
        rootUploadPath.set(Paths.get(customUploadPath).toAbsolutePath().normalize());
      }
    }

    return getResourcePath(rootUploadPath.get(), resourceFileId);
  }

  //Download path 구성
  private Path resolveDownloadPath(String resourceFileId, String resourceUploadPath) {
    // A blank recorded path means the file was stored under the default root.
    Path resourceDir = rootPath;

    if (StringUtils.hasText(resourceUploadPath)) {
      resourceDir = Paths.get(resourceUploadPath).toAbsolutePath().normalize();
    }

    return getResourcePath(resourceDir, resourceFileId);
  }

  private Path getResourcePath(Path resourceDir, String resourceFileId) {
    // baseDir is the boundary every resolved path must stay inside.
    Path baseDir = resourceDir.normalize();
    Path resourcePath = resourceDir.resolve(resourceFileId);

    if (directoryNameLen > 0) {
      // With directoryNameLen 2 and id "ab12…", the file goes to dir/ab/12…. An id shorter than
      // directoryNameLen makes substring throw StringIndexOutOfBoundsException.
      resourceDir = resourceDir.resolve(resourceFileId.substring(0, directoryNameLen)).normalize();
      if (!resourceDir.startsWith(baseDir)) {
        throw new FileManagerException("Invalid file id: " + resourceFileId);
      }
      try {
        // Runs on downloads too, so resolving a path can create an empty subdirectory even when
        // the file is missing.
        Files.createDirectories(resourceDir);
      } catch (AccessDeniedException ade) {
        throw new FileManagerException("No permission to access the directory", ade);
      } catch (IOException e) {
        throw new FileManagerException("Failed to create temp directory", e);
      }

      resourcePath = resourceDir.resolve(resourceFileId.substring(directoryNameLen));
    }

    Path normalizedPath = resourcePath.normalize();
    // Rejects ids that normalize outside the base, such as ones containing "..", and an empty id,
    // which would resolve to the base directory itself.
    if (!normalizedPath.startsWith(baseDir) || normalizedPath.equals(baseDir)) {
      throw new FileManagerException("Invalid file id: " + resourceFileId);
    }

    return resourcePath;
  }

  @Override
  public ByteArrayResource getByteArrayResource(String[] fileIds, String downloadType) {
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ZipOutputStream zos = new ZipOutputStream(baos)) {

      // Tracks entry names already written, because a zip cannot hold two entries with the same
      // name.
      Set<String> entryNames = new HashSet<>();
      // * -- iterate on list of files and compress them into a zip file
      for (String fileId : fileIds) {
        // * -- get the actual file path
        AttachFile attachFile = getAttachFile(fileId, downloadType);
        // One unknown id aborts the whole archive; no partial zip is returned.
        if (attachFile == null) {
          throw new FileManagerException("Cannot find file info: " + fileId);
        }

        Resource resource = getResource(attachFile.getFileExtensionName(), attachFile.getFilePathName());

        // * -- create an entry for a file in zip file
        // Entry names must be unique: a repeated file name gets " (1)", " (2)", ... before its extension.
        String entryName = attachFile.getFileName();
        // add returns false on a repeat, so the name is rebuilt until it is new. With three
        // "a.txt" files, the entries are "a.txt", "a (1).txt" and "a (2).txt"; the third one tries
        // " (1)", finds it taken, then uses " (2)".
        for (int i = 1; !entryNames.add(entryName); i++) {
          String extension = StringUtils.getFilenameExtension(attachFile.getFileName());
          entryName = StringUtils.stripFilenameExtension(attachFile.getFileName()) + " (" + i + ")" + (extension == null ? "" : "." + extension);
        }
        zos.putNextEntry(new ZipEntry(entryName));

        // * -- copy all the bytes of the current file to zip; the input stream is closed even on failure
        try (BufferedInputStream bis = new BufferedInputStream(resource.getInputStream())) {
          StreamUtils.copy(bis, zos);
        }
        // * -- close the entry of this file
        zos.closeEntry();
      }
      // finish writes the zip's central directory before the bytes are taken; without it the
      // buffer would hold an incomplete archive.
      zos.finish();
      zos.flush();

      return new ByteArrayResource(baos.toByteArray());
    } catch (IOException e) {
      throw new FileManagerException("Failed to download multiple files", e);
    }

  }

  @Transactional
  @Override
  public void updateFileRefId(String refId, List<AttachFile> files, String downloadType) {
    // The DAO's deleteFileInfo is given the full list before each file is re-linked to refId with
    // its order index. If files is null, only this call runs.
    fileManagerDao.deleteFileInfo(refId, files, downloadType);

    if (files != null) {
      for (AttachFile file : files) {
        fileManagerDao.updateRefId(file.getFileId(), refId, downloadType, file.getOrderIdx());
      }
    }
  }

  @Override
  public void saveFileDownloadLog(String fileName, long startTime, HttpServletRequest request) {
    String requestMethod = request.getMethod();
    // Preflight OPTIONS requests are not logged.
    if (HttpMethod.OPTIONS.name().equals(requestMethod)) {
      return;
    }

    // Removes the context path, so with context "/app", the URI "/app/file/download" becomes
    // "/file/download".
    String requestURI = request.getRequestURI().substring(request.getContextPath().length());
    // One timestamp is split into an 8-character date part, yyyyMMdd, and a 6-character time part,
    // HHmmss.
    String saveDate = DateTimeFormat.forPattern("yyyyMMddHHmmss").print(DateTime.now());
    // startTime must come from System.nanoTime; the difference is turned into milliseconds.
    long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
    String userId = "anonymous";

    if (ObjectUtils.isNotEmpty(Account.currentUser())) {
      userId = Account.currentUser().getUserId();
    }

    SysUseLog sysUseLog = new SysUseLog();

    sysUseLog.setLogOccurId(idGenService.getNextStringId());
    sysUseLog.setDescription(fileName);
    sysUseLog.setNodeId(node);
    sysUseLog.setUserId(userId);
    sysUseLog.setUseFromDate(saveDate.substring(0, 8));
    sysUseLog.setUseFromHhmmss(saveDate.substring(8, 14));
    sysUseLog.setUseThruDatetime(new Date());
    sysUseLog.setResponseTime(elapsedTime);
    sysUseLog.setPath(webUtil.getDecodedRequestUrl(requestURI));

    String query = request.getQueryString();
    if (query != null) {
      try {
        query = URLDecoder.decode(query, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        log.warn(e.getMessage(), e);
      }
      // Single quotes in the decoded query are escaped with a backslash before being stored as the
      // parameter and the full URL.
      String queryStr = StringUtils.replace(query, "'", "\\'");
      sysUseLog.setParameter(queryStr);
      sysUseLog.setUrl(requestURI + '?' + queryStr);
    }

    sysUseLog.setUseIp(webUtil.getClientIp(request));
    sysUseLog.setBrowserTypeName(request.getHeader("User-Agent"));
    sysUseLog.setLogFlag(LogFlag.FILE_DOWNLOAD.getValue());
    sysUseLog.setReqType(ReqType.WEB);
    sysUseLog.setFirstRegDatetime(new Date());

    /** 메뉴/페이지 접근 이력. HTTP Header 에서 가져옴 **/
    sysUseLog.setMenuId(request.getHeader("menu-id"));
    sysUseLog.setPageId(request.getHeader("page-id"));
    sysUseLog.setMethod(requestMethod);

    try {
      // Any store type other than "db", in any letter case, goes to logAccess.
      if ("db".equalsIgnoreCase(storeType)) {
        accessLogService.insertAccessLog(sysUseLog);
      } else {
        accessLogService.logAccess(sysUseLog);
      }
    } catch (Exception e) {
      // Logging failures are swallowed with only the message recorded, so a failed log never fails
      // the download itself.
      log.error(e.getMessage());
    }
  }
}
