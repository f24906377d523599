/*
 * Stand-in data: reads stubs/standin/data.txt, which the box and web stand-ins share (channels,
 * the user, programme names and VOD items), and makes any day's programme guide from it. Times
 * are packed as the box packs them: year, month, day, hour, minute, second and a fraction, a byte
 * each from the top.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses each pipe-separated record at construction, throwing IOException on an unknown kind, and
 * keeps programmes as raw fields for guide. guide keeps the programmes whose day field holds the
 * digit of the epoch day modulo 3 and cycles through them from 00:00, each starting where the last
 * ended, until a start reaches midnight, so the last may run past it. Programme ids are the epoch
 * day modulo 100000 times 100 plus the index, and pack leaves the fraction byte zero.
 */
public final class Data {

    public static final class Channel {
        public final int id, lid, flags;
        public final String name;

        Channel(String[] f) {
            id = Integer.parseInt(f[1]);
            lid = Integer.parseInt(f[2]);
            name = f[3];
            flags = Integer.parseInt(f[4]);
        }
    }

    public static final class Programme {
        public final int id, minutes;
        public final LocalDateTime begin;
        public final String name;

        Programme(int id, LocalDateTime begin, int minutes, String name) {
            this.id = id;
            this.begin = begin;
            this.minutes = minutes;
            this.name = name;
        }
    }

    public static final class Vod {
        public final int id, source;
        public final String year, country, genre, name, description, cast;

        Vod(String[] f) {
            id = Integer.parseInt(f[1]);
            source = Integer.parseInt(f[2]);
            year = f[3];
            country = f[4];
            genre = f[5];
            name = f[6];
            description = f[7];
            cast = f[8];
        }
    }

    public final List<Channel> channels = new ArrayList<>();
    public final List<Vod> vods = new ArrayList<>();
    public int userId;
    public String userName;
    private final List<String[]> programmes = new ArrayList<>();

    public Data(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "user":
                    userId = Integer.parseInt(f[1]);
                    userName = f[2];
                    break;
                case "channel":
                    channels.add(new Channel(f));
                    break;
                case "programme":
                    programmes.add(f);
                    break;
                case "vod":
                    vods.add(new Vod(f));
                    break;
                default:
                    throw new IOException("unknown record: " + line);
            }
        }
    }

    public Channel channel(int id) {
        for (Channel channel : channels) {
            if (channel.id == id) {
                return channel;
            }
        }
        return null;
    }

    public Vod vod(int id) {
        for (Vod vod : vods) {
            if (vod.id == id) {
                return vod;
            }
        }
        return null;
    }

    /** The day's guide: that day's programmes back to back from 00:00 until midnight. */
    public List<Programme> guide(LocalDate day) {
        List<String[]> today = new ArrayList<>();
        for (String[] p : programmes) {
            if (p[2].indexOf(Character.forDigit((int) (day.toEpochDay() % 3), 10)) >= 0) {
                today.add(p);
            }
        }
        List<Programme> guide = new ArrayList<>();
        LocalDateTime begin = day.atStartOfDay();
        for (int i = 0; begin.isBefore(day.plusDays(1).atStartOfDay()); i++) {
            String[] p = today.get(i % today.size());
            int minutes = Integer.parseInt(p[1]);
            guide.add(new Programme((int) (day.toEpochDay() % 100000) * 100 + i, begin, minutes, p[3]));
            begin = begin.plusMinutes(minutes);
        }
        return guide;
    }

    public static long pack(LocalDateTime t) {
        return ((long) t.getYear() << 48) | ((long) t.getMonthValue() << 40) | ((long) t.getDayOfMonth() << 32)
                | ((long) t.getHour() << 24) | ((long) t.getMinute() << 16) | ((long) t.getSecond() << 8);
    }

    /** The 16 digits yyyyMMddHHmmss and a two-digit fraction. */
    public static String digits(LocalDateTime t) {
        return String.format("%04d%02d%02d%02d%02d%02d00", t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
                t.getHour(), t.getMinute(), t.getSecond());
    }
}
