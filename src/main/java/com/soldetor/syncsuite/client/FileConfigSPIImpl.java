package com.soldetor.syncsuite.client;

import com.soldetor.uia.application.Application;
import com.soldetor.uia.application.Config;
import com.soldetor.uia.application.spi.ConfigImpl;
import com.soldetor.uia.application.spi.ConfigSPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The default ConfigSPI: keeps an application's configuration tree in the
 * file <code>&lt;application name&gt;.config</code> in the folder that the
 * system property <code>calmezo.config.dir</code> names (the user's home
 * folder when unset).
 */
public class FileConfigSPIImpl implements ConfigSPI {

  public Config load(Application app) throws IOException {
    ConfigImpl config = new ConfigImpl(this);
    config.setApplication(app);
    File file = getFile(app);
    // A missing file gives an empty configuration, not an error.
    if (file.exists()) {
      InputStream in = new FileInputStream(file);
      try {
        config.read(in);
      }
      finally {
        in.close();
      }
    }
    return config;
  }

  public void save(Config appConfig) throws IOException {
    // Overwrites the file and throws if the folder doesn't exist. The cast needs a ConfigImpl, the
    // type load returns.
    OutputStream out = new FileOutputStream(getFile(appConfig.getApplication()));
    try {
      ((ConfigImpl) appConfig).write(out);
    }
    finally {
      out.close();
    }
  }

  private static File getFile(Application app) {
    // Read on every call, so changing the property between load and save moves the file.
    String dir = System.getProperty("calmezo.config.dir", System.getProperty("user.home"));
    return new File(dir, app.getName() + ".config");
  }
}
