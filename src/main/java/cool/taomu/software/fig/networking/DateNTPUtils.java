/*
 * Reads the current time from an NTP server and turns it into a LocalDateTime at a fixed UTC
 * offset, falling back to the local clock. getLocalDateTime calls currentTimeMillis, which calls
 * ntpCurrentTimeMillis only when an address is given. The local clock is used when the address is
 * null, when any Exception reaches currentTimeMillis, when the NTP call times out, or when the
 * server timestamp is zero. The shared logger is the only static state.
 */
package cool.taomu.software.fig.networking;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class DateNTPUtils {
  private final static Logger logger = LoggerFactory.getLogger(DateNTPUtils.class);
  
  public static LocalDateTime getLocalDateTime(final String ip, final Integer port) {
    // The offset "+8" parses to +08:00.
    return DateNTPUtils.getLocalDateTime(ip, port, "+8");
  }
  
  public static LocalDateTime getLocalDateTime(final String ip, final Integer port, final String offset) {
    final long t = DateNTPUtils.currentTimeMillis(ip, port);
    final Date date = new Date(t);
    Instant instant = date.toInstant();
    // Example: t = 0 with "+8" yields 1970-01-01T08:00. A malformed offset string makes
    // ZoneOffset.of throw, and nothing here catches it.
    OffsetDateTime time = instant.atOffset(ZoneOffset.of(offset));
    return time.toLocalDateTime();
  }
  
  public static long currentTimeMillis(final String ip, final Integer port) {
    try {
      if (ip != null) {
        return DateNTPUtils.ntpCurrentTimeMillis(ip, port);
      } else {
        return System.currentTimeMillis();
      }
    } catch (final Throwable _t) {
      // Errors that are not Exceptions are rethrown unchanged rather than replaced by the local
      // clock.
      if (_t instanceof Exception) {
        final Exception e = (Exception)_t;
        DateNTPUtils.logger.error("DateNTPUtils", e);
        return System.currentTimeMillis();
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
  }
  
  private static long ntpCurrentTimeMillis(final String ip, final Integer port) throws Exception {
    DateNTPUtils.logger.info("get ntp current time millis");
    final NTPUDPClient nuc = new NTPUDPClient();
    // The 50 ms socket timeout means a slow server raises SocketTimeoutException instead of
    // blocking.
    nuc.setDefaultTimeout(50);
    // Preset to the local clock so the timeout path below still returns a usable value.
    long millis = System.currentTimeMillis();
    try {
      DateNTPUtils.logger.info(ip);
      final InetAddress ia = InetAddress.getByName(ip);
      Integer _xifexpression = null;
      if ((port == null)) {
        _xifexpression = Integer.valueOf(NtpV3Packet.NTP_PORT);
      } else {
        _xifexpression = port;
      }
      final TimeInfo timeInfo = nuc.getTime(ia, _xifexpression);
      // Only the server's transmit timestamp is used, with no correction for round-trip delay.
      millis = timeInfo.getMessage().getTransmitTimeStamp().getTime();
    } catch (final Throwable _t) {
      if (_t instanceof SocketTimeoutException) {
        final SocketTimeoutException e = (SocketTimeoutException)_t;
        DateNTPUtils.logger.error("TimeoutException ", e);
      } else {
        // Other failures, such as an unresolvable host, propagate to currentTimeMillis, which logs
        // them and uses the local clock.
        throw Exceptions.sneakyThrow(_t);
      }
    } finally {
      nuc.close();
    }
    // A zero result is treated as no answer and replaced by the local clock.
    if ((millis == 0l)) {
      return System.currentTimeMillis();
    } else {
      return millis;
    }
  }
}
