/*
 * Tests DateNTPUtils against a loopback NTP responder that starts once before all tests and is
 * closed after them, so every test shares its socket and port. Replies are stamped three hours
 * ahead of the local clock. A result near now plus AHEAD therefore shows the server's time was
 * used, and a result near now shows a fallback to the local clock. Every check allows five seconds
 * of drift.
 */
package cool.taomu.software.fig.networking;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DateNTPUtilsTest {
  /**
   * 3 hours is 10,800,000 ms, far beyond the 5,000 ms tolerance of near, so server time and local
   * time can never be mistaken for each other.
   */
  static final long AHEAD = Duration.ofHours(3).toMillis();

  static DatagramSocket ntp;

  /** Loopback NTP responder whose clock runs three hours ahead of the local one. */
  @BeforeAll
  static void start() throws Exception {
    ntp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    final Thread responder = new Thread(() -> {
      try {
        while (true) {
          final NtpV3Impl request = new NtpV3Impl();
          // receive blocks until a request arrives; once stop closes the socket it throws, and the
          // empty catch ends the thread.
          ntp.receive(request.getDatagramPacket());
          final TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + AHEAD);
          final NtpV3Impl reply = new NtpV3Impl();
          reply.setMode(NtpV3Packet.MODE_SERVER);
          reply.setVersion(NtpV3Packet.VERSION_3);
          reply.setStratum(1);
          // The reply carries the client's transmit stamp as its originate stamp, and both the
          // receive and transmit stamps hold the shifted time.
          reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
          reply.setReceiveTimeStamp(now);
          reply.setTransmitTime(now);
          final DatagramPacket packet = reply.getDatagramPacket();
          // The reply goes back to whichever address and port the request came from.
          packet.setSocketAddress(request.getDatagramPacket().getSocketAddress());
          ntp.send(packet);
        }
      } catch (final Exception closed) {
      }
    });
    // As a daemon, the thread left blocked in receive cannot keep the JVM alive after the tests.
    responder.setDaemon(true);
    responder.start();
  }

  @AfterAll
  static void stop() {
    ntp.close();
  }

  static boolean near(final long expected, final long actual) {
    // The difference is taken in either direction and must be strictly under 5,000 ms.
    return Math.abs(expected - actual) < 5000;
  }

  static boolean near(final long expected, final LocalDateTime actual, final String offset) {
    // The date-time is read at the given offset to get back an instant. For example, 20:00 read at
    // +08:00 is 12:00 UTC, which is the same instant the server sent.
    return near(expected, actual.toInstant(ZoneOffset.of(offset)).toEpochMilli());
  }

  @Test
  void currentTimeMillisIsTheServersTime() {
    assertTrue(near(System.currentTimeMillis() + AHEAD, DateNTPUtils.currentTimeMillis("127.0.0.1", ntp.getLocalPort())));
  }

  @Test
  void localDateTimeIsTheServersTimeAtTheOffset() {
    final long expected = System.currentTimeMillis() + AHEAD;
    // The two-argument form is expected to give the time at +08:00, and the three-argument form
    // the time at the offset it is given.
    assertTrue(near(expected, DateNTPUtils.getLocalDateTime("127.0.0.1", ntp.getLocalPort()), "+08:00"));
    assertTrue(near(expected, DateNTPUtils.getLocalDateTime("127.0.0.1", ntp.getLocalPort(), "-05:00"), "-05:00"));
  }

  @Test
  void noIpOrNoAnswerGivesTheLocalClockAndABadOffsetThrows() throws Exception {
    assertTrue(near(System.currentTimeMillis(), DateNTPUtils.currentTimeMillis(null, null)));
    try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      // The silent socket is bound but never answers, and the test expects the local clock rather
      // than an exception.
      assertTrue(near(System.currentTimeMillis(), DateNTPUtils.currentTimeMillis("127.0.0.1", silent.getLocalPort())));
    }
    // "eight" is not a valid offset id, and the test expects the error even though no server is
    // asked.
    assertThrows(DateTimeException.class, () -> DateNTPUtils.getLocalDateTime(null, null, "eight"));
  }
}
