/*
 * Deserializes objects while tolerating serialVersionUID mismatches. Each class descriptor read
 * from the stream is compared with the descriptor of the local class of the same name. On a
 * mismatch a warning is logged and the local descriptor is returned, so ObjectInputStream's
 * version check passes. getStreamSerialVersion reports the stream UID of the last descriptor
 * compared.
 */
package im.crisp.client.internal.theme;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An extension of the class {@link java.io.ObjectInputStream} that facilitates overriding the local
 * {@link java.io.ObjectStreamClass}'s serialVersionUID by using the version number of the current
 * {@link java.io.ObjectInputStream}'s data stream.
 */
public final class VersionTolerantObjectInputStream extends ObjectInputStream {

  /**
   * Zero until a descriptor with a serializable local class is read; overwritten by each later
   * one, nested classes included.
   */
  private long streamSerialVersion = 0;

  public VersionTolerantObjectInputStream(InputStream istream) throws IOException {
    super(istream);
  }

  public long getStreamSerialVersion() {
    return streamSerialVersion;
  }

  @Override
  protected ObjectStreamClass readClassDescriptor()
      throws ClassNotFoundException, IOException {
    long localSVUID, streamSVUID;

    ObjectStreamClass streamDescriptor = super.readClassDescriptor();
    Class<?> localClass;
    try {
      // The one-argument forName loads through this class's class loader.
      localClass = Class.forName(streamDescriptor.getName());
    } catch (ClassNotFoundException e) {
      Crisp.log(Logger.Level.ERROR, "Serialization", "No local class for "
          + streamDescriptor.getName()
          + " (cause: "
          + e.getLocalizedMessage()
          + ')');

      // Classes with no local match are logged and passed through unchanged.
      return streamDescriptor;
    }

    ObjectStreamClass localDescriptor = ObjectStreamClass.lookup(localClass);

    // lookup returns null for non-Serializable classes, whose stream descriptors go back
    // unchanged.
    if (localDescriptor != null) {
      localSVUID = localDescriptor.getSerialVersionUID();
      streamSVUID = streamSerialVersion = streamDescriptor.getSerialVersionUID();

      if (streamSVUID != localSVUID) {
        StringBuffer mismatch = new StringBuffer("Overriding serialized class version mismatch: ");

        mismatch.append("local serialVersionUID = ").append(localSVUID);
        mismatch.append(" stream serialVersionUID = ").append(streamSerialVersion);

        InvalidClassException e = new InvalidClassException(mismatch.toString());

        Crisp.log(Logger.Level.WARN, "Serialization",
            "Potentially Fatal Deserialization Operation "
                + "(cause: "
                + e.getLocalizedMessage()
                + ").");
        // The stream's field data is then read against the local class's fields.
        streamDescriptor = localDescriptor;
      }
    }

    return streamDescriptor;
  }
}
