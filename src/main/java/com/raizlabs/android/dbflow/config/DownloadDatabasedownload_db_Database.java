/*
 * Defines the DBFlow database that holds download records. The constructor registers the
 * DownloadInfo table with the shared holder and fills the base class's model lists and adapter
 * maps. The overrides report fixed settings: the database is named download_db, is at version 1
 * and is stored on disk. Backups, consistency checks and foreign keys are all turned off.
 */
package com.raizlabs.android.dbflow.config;

import com.obmenia.downloader.provider.DownloadDatabase;
import com.obmenia.downloader.provider.DownloadInfo;
import com.obmenia.downloader.provider.DownloadInfo_Adapter;
import com.obmenia.downloader.provider.DownloadInfo_Container;

public final class DownloadDatabasedownload_db_Database extends DatabaseDefinition {
  public DownloadDatabasedownload_db_Database(DatabaseHolder holder) {
    // Registering here lets the holder resolve DownloadInfo to this database.
    holder.putDatabaseForTable(DownloadInfo.class, this);
    models.add(DownloadInfo.class);
    modelTableNames.put("DownloadInfo", DownloadInfo.class);
    // The adapter is given both the holder and this definition so its table operations run against
    // this database.
    modelAdapters.put(DownloadInfo.class, new DownloadInfo_Adapter(holder, this));
    modelContainerAdapters.put(DownloadInfo.class, new DownloadInfo_Container(holder, this));
  }

  @Override
  public final Class getAssociatedDatabaseClassFile( ) {
    return DownloadDatabase.class;
  }

  @Override
  public final boolean backupEnabled( ) {
    return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled( ) {
    return false;
  }

  @Override
  public final String getDatabaseName( ) {
    return "download_db"
        ;
  }

  @Override
  public final int getDatabaseVersion( ) {
    return 1;
  }

  @Override
  public final boolean isForeignKeysSupported( ) {
    return false;
  }

  @Override
  public final boolean isInMemory( ) {
    return false;
  }
}
