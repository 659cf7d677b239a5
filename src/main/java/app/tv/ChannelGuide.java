/*
 * Holds the built-in channel tables and assembles the group list that the rest of the player
 * navigates. The factory methods fill the fixed ChannelInfo2 arrays, and toWebviewChannels derives
 * webview-first copies of two of them. buildGroups combines the configured groups, or those
 * built-in copies when no configured group has channels, with an optional leading favorites group.
 * The synchronized setGroups and applyGroups replace the configuration and republish the volatile
 * groupList, while the readers take one snapshot of it. Static fields initialize top to bottom, so
 * the order of the declarations below matters.
 */
package app.tv;

public abstract class ChannelGuide {
    /**
     * Each entry carries a number, a display name, a stream key that cctvChannel turns into a
     * stream URL, a pid and a second id. The last two entries have a null pid, so
     * toWebviewChannels leaves their urls as the constructor built them.
     */
    public static final ChannelInfo2[] cctvChannels = {cctvChannel("1", "CCTV-1 综合", "cctv1", "600001859", "2024078201"), cctvChannel("2", "CCTV-2 财经", "cctv2", "600001800", "2024075401"), cctvChannel("3", "CCTV-3 综艺", "cctv3", "600001801", "2024068501"), cctvChannel("4", "CCTV-4 中文国际（亚）", "cctv4", "600001814", "2029797101"), cctvChannel("5", "CCTV-5 体育", "cctv5", "600001818", "2024078401"), cctvChannel("6", "CCTV-6 电影", "cctv6", "600108442", "2013693901"), cctvChannel("7", "CCTV-7 国防军事", "cctv7", "600004092", "2024072001"), cctvChannel("8", "CCTV-8 电视剧", "cctv8", "600001803", "2029793001"), cctvChannel("9", "CCTV-9 纪录", "cctvjilu", "600004078", "2024078601"), cctvChannel("10", "CCTV-10 科教", "cctv10", "600001805", "2024078701"), cctvChannel("11", "CCTV-11 戏曲", "cctv11", "600001806", "2027248701"), cctvChannel("12", "CCTV-12 社会与法", "cctv12", "600001807", "2027248801"), cctvChannel("13", "CCTV-13 新闻", "cctv13", "600001811", "2029797201"), cctvChannel("14", "CCTV-14 少儿", "cctvchild", "600001809", "2027248901"), cctvChannel("15", "CCTV-15 音乐", "cctv15", "600001815", "2027249001"), cctvChannel("16", "CCTV-16 奥林匹克", "cctv16", "600098637", "2027249101"), cctvChannel("17", "CCTV-17 农业农村", "cctv17", "600001810", "2027249401"), cctvChannel("18", "CCTV-5+ 体育赛事", "cctv5plus", "600001817", "2024078001"), cctvChannel("4欧", "CCTV-4 中文国际（欧）", "cctveurope", null, null), cctvChannel("4美", "CCTV-4 中文国际（美）", "cctvamerica", null, null)};
    /**
     * The last three entries come from createSpecialChannel, so they also carry the "shd"
     * argument.
     */
    public static final ChannelInfo2[] yspCctvChannels = {yspChannel("1", "CCTV1", "600001859", "2024078201"), yspChannel("2", "CCTV2", "600001800", "2024075401"), yspChannel("3", "CCTV3", "600001801", "2024068501"), yspChannel("4", "CCTV4", "600001814", "2029797101"), yspChannel("5", "CCTV5", "600001818", "2024078401"), yspChannel("6", "CCTV6", "600108442", "2013693901"), yspChannel("7", "CCTV7", "600004092", "2024072001"), yspChannel("8", "CCTV8", "600001803", "2029793001"), yspChannel("9", "CCTV9", "600004078", "2024078601"), yspChannel("10", "CCTV10", "600001805", "2024078701"), yspChannel("11", "CCTV11", "600001806", "2027248701"), yspChannel("12", "CCTV12", "600001807", "2027248801"), yspChannel("13", "CCTV13", "600001811", "2029797201"), yspChannel("14", "CCTV14", "600001809", "2027248901"), yspChannel("15", "CCTV15", "600001815", "2027249001"), yspChannel("16", "CCTV16-HD", "600098637", "2027249101"), yspChannel("17", "CCTV16(4K）", "600099502", "2027249301"), yspChannel("18", "CCTV5+", "600001817", "2024078001"), yspChannel("19", "CCTV17", "600001810", "2027249401"), yspChannel("20", "CCTV4K", "600002264", "2029810301"), yspChannel("21", "CCTV8K", "600156816", "2026774101"), yspChannel("22", "CGTN", "600014550", "2024181701"), yspChannel("23", "CGTN法语频道", "600084704", "2024181801"), yspChannel("24", "CGTN俄语频道", "600084758", "2024181901"), yspChannel("25", "CGTN阿拉伯语频道", "600084782", "2024182001"), yspChannel("26", "CGTN西班牙语频道", "600084744", "2024182101"), yspChannel("27", "CGTN外语纪录频道", "600084781", "2024182301"), createSpecialChannel("28", "CCTV风云剧场频道", "600099658", "2025637103"), createSpecialChannel("29", "CCTV第一剧场频道", "600099655", "2026874203"), createSpecialChannel("30", "CCTV怀旧剧场频道", "600099620", "2026874303")};
    public static final ChannelInfo2[] localChannels = {yspChannel("1", "北京卫视", "600002309", "2024052703"), yspChannel("2", "江苏卫视", "600002521", "2024171103"), yspChannel("3", "东方卫视", "600002483", "2024054503"), yspChannel("4", "浙江卫视", "600002520", "2024054703"), yspChannel("5", "湖南卫视", "600002475", "2024054803"), yspChannel("6", "湖北卫视", "600002508", "2024171203"), yspChannel("7", "广东卫视", "600002485", "2024060903"), yspChannel("8", "广西卫视", "600002509", "2024060703"), yspChannel("9", "黑龙江卫视", "600002498", "2029797003"), yspChannel("10", "海南卫视", "600002506", "2024055603"), yspChannel("11", "重庆卫视", "600002531", "2024061103"), yspChannel("12", "深圳卫视", "600002481", "2024061303"), yspChannel("13", "四川卫视", "600002516", "2024061403"), yspChannel("14", "河南卫视", "600002525", "2029797303"), yspChannel("15", "福建东南卫视", "600002484", "2024061503"), yspChannel("16", "贵州卫视", "600002490", "2024061603"), yspChannel("17", "江西卫视", "600002503", "2024061703"), yspChannel("18", "辽宁卫视", "600002505", "2024171303"), yspChannel("19", "安徽卫视", "600002532", "2024171403"), yspChannel("20", "河北卫视", "600002493", "2024171503"), yspChannel("21", "山东卫视", "600002513", "2029787903"), yspChannel("22", "天津卫视", "600152137", "2019927003"), yspChannel("23", "吉林卫视", "600190405", "2025561503"), yspChannel("24", "陕西卫视", "600190400", "2029795103"), yspChannel("25", "甘肃卫视", "600190408", "2025561703"), yspChannel("26", "宁夏卫视", "600190737", "2025608503"), yspChannel("27", "内蒙古卫视", "600190401", "2025561203"), yspChannel("28", "云南卫视", "600190402", "2025561303"), yspChannel("29", "山西卫视", "600190407", "2025560803"), yspChannel("30", "青海卫视", "600190406", "2025559103"), yspChannel("31", "西藏卫视", "600190403", "2025558003"), yspChannel("32", "中国教育电视台1频道", "600171827", "2022823801"), yspChannel("33", "新疆卫视", "600152138", "2019927403")};
    /**
     * These must come after cctvChannels and localChannels. Static initializers run in textual
     * order, so an earlier position would pass null into toWebviewChannels and fail in its length
     * read.
     */
    public static final ChannelInfo2[] cctvWebviewChannels = toWebviewChannels(cctvChannels);
    public static final ChannelInfo2[] localWebviewChannels = toWebviewChannels(localChannels);
    /**
     * Starts empty, so the initial buildGroups call below takes the built-in fallback.
     */
    public static ChannelGroup[] groups = new ChannelGroup[0];
    public static ChannelInfo2[] favoriteChannels = new ChannelInfo2[0];
    public static boolean showFavorites = true;
    /**
     * Volatile, so an array published by setGroups is seen by readers without locking. It is
     * declared last because buildGroups reads groups, favoriteChannels, showFavorites and both
     * webview arrays.
     */
    public static volatile ChannelGroup[] groupList = buildGroups();

    /**
     * Builds a fresh array on every call. The group objects are referenced, not copied.
     */
    public static ChannelGroup[] buildGroups() {
        ChannelGroup[] channelGroupArr = groups;
        boolean z = false;
        if (channelGroupArr != null) {
            int length = channelGroupArr.length;
            for (int i = 0; i < length; i++) {
                ChannelGroup channelGroup = channelGroupArr[i];
                // A single group with channels is enough to keep every configured group, empty
                // ones included. For example, [A(0 channels), B(2)] is kept whole.
                if (channelGroup != null && channelGroup.channels != null && channelGroup.channels.length > 0) {
                    z = true;
                }
            }
        }
        // Fall back to the built-in groups when no configured group has channels
        ChannelGroup[] channelGroupArr2 = z ? groups : new ChannelGroup[]{new ChannelGroup(3, "央视频道", cctvWebviewChannels), new ChannelGroup(3, "卫视频道", localWebviewChannels)};
        // Size is the group count plus one slot when favorites are shown. For example,
        // showFavorites true with the two fallback groups gives length 3, with favorites at index
        // 0.
        ChannelGroup[] channelGroupArr3 = new ChannelGroup[((!showFavorites ? 0 : 1) + channelGroupArr2.length)];
        int i2 = 0;
        if (showFavorites) {
            channelGroupArr3[0] = new ChannelGroup(4, "我的收藏", favoriteChannels);
            i2 = 1;
        }
        // Copies references into place after the optional favorites slot, keeping the configured
        // order.
        System.arraycopy(channelGroupArr2, 0, channelGroupArr3, i2, channelGroupArr2.length);
        return channelGroupArr3;
    }

    /**
     * Eight stream keys map to fixed URLs. Any other key is spliced into the default template. For
     * example, "cctv10" becomes ".../cdrmldcctv10_1/index.m3u8?b=200-4000", and so does the
     * "cctveurope" key with its own name.
     */
    public static ChannelInfo2 cctvChannel(String str, String str2, String str3, String str4, String str5) {
        String str6;
        if ("cctv1".equals(str3)) {
            str6 = "https://ldncctvwbcdcnc.v.wscdns.com/ldncctvwbcd/cdrmldcctv1_1/index.m3u8?b=200-4000";
        } else if ("cctv3".equals(str3)) {
            str6 = "https://ldocctvwbcdks.v.kcdnvip.com/ldocctvwbcd/cdrmldcctv3_1/index.m3u8?b=200-4000";
        } else if ("cctv5".equals(str3)) {
            str6 = "https://ldcctvwbcdks.v.kcdnvip.com/ldcctvwbcd/cdrmldcctv5_1/index.m3u8?b=200-4000";
        } else if ("cctv5plus".equals(str3)) {
            str6 = "https://ldcctvwbcdtxy.liveplay.myqcloud.com/ldcctvwbcd/cdrmldcctv5plus_1/index.m3u8?b=200-4000";
        } else if ("cctv6".equals(str3)) {
            str6 = "https://ldocctvwbcdbd.a.bdydns.com/ldocctvwbcd/cdrmldcctv6_1/index.m3u8?b=200-4000";
        } else if ("cctv8".equals(str3)) {
            str6 = "https://ldocctvwbcdks.v.kcdnvip.com/ldocctvwbcd/cdrmldcctv8_1/index.m3u8?b=200-4000";
        } else if ("cctv13".equals(str3)) {
            str6 = "https://ldncctvwbcdbd.a.bdydns.com/ldncctvwbcd/cdrmldcctv13_1/index.m3u8?b=200-4000";
        } else if ("cctv16".equals(str3)) {
            str6 = "https://ldcctvwbcdks.v.kcdnvip.com/ldcctvwbcd/cdrmldcctv16_1/index.m3u8?b=200-4000";
        } else {
            str6 = "https://ldocctvwbcdbyte.volcfcdn.com/ldocctvwbcd/cdrmld" + str3 + "_1/index.m3u8?b=200-4000";
        }
        return new ChannelInfo2(str, str2, str3, str6, str4, str5);
    }

    public static ChannelInfo2 yspChannel(String str, String str2, String str3, String str4) {
        // Builds no direct URL and derives the stream key from the pid. For example, "600002309"
        // becomes "ysp_600002309". toWebviewChannels later supplies the webview entry.
        return new ChannelInfo2(str, str2, "ysp_".concat(str3), null, str3, str4);
    }

    public static ChannelInfo2 createSpecialChannel(String str, String str2, String str3, String str4) {
        // Uses the same key scheme as yspChannel and adds "shd" and a null as two extra
        // constructor arguments.
        return new ChannelInfo2(str, str2, "ysp_".concat(str3), (String) null, str3, str4, "shd", (String) null);
    }

    /**
     * Null input gives an empty array. An array without nulls is returned as the same instance.
     * Otherwise a first pass counts the non-null entries so a second pass can fill an exactly
     * sized array in the original order.
     */
    public static ChannelInfo2[] compactChannels(ChannelInfo2[] channelInfoArr) {
        if (channelInfoArr == null) {
            return new ChannelInfo2[0];
        }
        int i3 = 0;
        for (ChannelInfo2 channelInfo2 : channelInfoArr) {
            if (channelInfo2 != null) {
                i3++;
            }
        }
        if (i3 == channelInfoArr.length) {
            return channelInfoArr;
        }
        ChannelInfo2[] channelInfoArr2 = new ChannelInfo2[i3];
        int i4 = 0;
        for (ChannelInfo2 channelInfo22 : channelInfoArr) {
            if (channelInfo22 != null) {
                channelInfoArr2[i4] = channelInfo22;
                i4++;
            }
        }
        return channelInfoArr2;
    }

    /**
     * Prefers i when it is in range and non-empty. Otherwise it scans from index 0, not outward
     * from i. It returns -1 for a null array or when no group has channels. For example, with
     * [empty, X, Y], i=2 gives 2, while i=0 or i=5 gives 1.
     */
    public static int nearestNonEmptyGroup(ChannelGroup[] channelGroupArr, int i) {
        if (channelGroupArr != null) {
            if (i >= 0 && i < channelGroupArr.length) {
                ChannelGroup channelGroup = channelGroupArr[i];
                if (channelGroup != null && channelGroup.channels != null && channelGroup.channels.length > 0) {
                    return i;
                }
            }
            for (int i2 = 0; i2 < channelGroupArr.length; i2++) {
                ChannelGroup channelGroup2 = channelGroupArr[i2];
                if (channelGroup2 != null && channelGroup2.channels != null && channelGroup2.channels.length > 0) {
                    return i2;
                }
            }
        }
        return -1;
    }

    /**
     * Holds the class lock across both writes, so no other synchronized writer can rebuild
     * groupList between the flag change and the group change. The nested setGroups call re-enters
     * the same lock.
     */
    public static synchronized void applyGroups(ChannelGroup[] channelGroupArr, boolean z) {
        showFavorites = z;
        setGroups(channelGroupArr);
    }

    public static synchronized void setGroups(ChannelGroup[] channelGroupArr) {
        int i = 0;
        ChannelGroup[] channelGroupArr2 = new ChannelGroup[0];
        // Null or empty input leaves groups empty, so buildGroups falls back to the built-in
        // groups.
        if (channelGroupArr != null && channelGroupArr.length != 0) {
            int length = channelGroupArr.length;
            int i2 = 0;
            for (int i3 = 0; i3 < length; i3++) {
                if (channelGroupArr[i3] != null) {
                    i2++;
                }
            }
            channelGroupArr2 = new ChannelGroup[i2];
            int length2 = channelGroupArr.length;
            int i4 = 0;
            while (i < length2) {
                ChannelGroup channelGroup = channelGroupArr[i];
                if (channelGroup != null) {
                    // Null entries are dropped. Each kept group is rewrapped with the same type,
                    // name and channels array, and that channels array is shared with the caller's
                    // group.
                    channelGroupArr2[i4] = new ChannelGroup(channelGroup.type, channelGroup.name, channelGroup.channels);
                    i4++;
                }
                i++;
            }
        }
        groups = channelGroupArr2;
        // groups is assigned first because buildGroups reads it. The volatile write then publishes
        // the finished array.
        groupList = buildGroups();
    }

    /**
     * A null channels array throws at the length check, while an empty one gives 0. Types 4 and 2
     * always give 0. Any type other than 1, 2, 3 and 4 searches for number "13". Every search
     * falls back to 0 when nothing matches.
     */
    public static int defaultChannelIndex(ChannelGroup channelGroup) {
        ChannelInfo2[] channelInfo2Arr = channelGroup.channels;
        if (channelInfo2Arr.length == 0) {
            return 0;
        }
        int i = 0;
        if (channelGroup.type != 4) {
            if (channelGroup.type != 3) {
                if (channelGroup.type == 2) {
                    return 0;
                }
                if (channelGroup.type == 1) {
                    while (i < channelInfo2Arr.length) {
                        // Type 1 matches by pid. This pid also belongs to the entries numbered
                        // "13" in the tables.
                        if ("600001811".equals(channelInfo2Arr[i].yangshipinPid)) {
                            return i;
                        }
                        i++;
                    }
                    return 0;
                }
                while (i < channelInfo2Arr.length) {
                    // A channel with a null number throws here.
                    if (channelInfo2Arr[i].number.equals("13")) {
                        return i;
                    }
                    i++;
                }
                return 0;
            } else if (!"央视频道".equals(channelGroup.name)) {
                return 0;
            } else {
                while (i < channelInfo2Arr.length) {
                    ChannelInfo2 channelInfo2 = channelInfo2Arr[i];
                    if ("600001859".equals(channelInfo2.yangshipinPid) || "1".equals(channelInfo2.number)) {
                        return i;
                    }
                    i++;
                }
                return 0;
            }
        }
        return 0;
    }

    // Running channel number across all non-favorite groups; a favorite resolves to the channel its source key points at
    public static String channelNumber(int i, int i2) {
        int i3;
        String str = "";
        // One snapshot of the volatile field, so every check and index below sees the same array.
        ChannelGroup[] groupList = ChannelGuide.groupList;
        // An out-of-range pair skips the scan, and the fallback below then finds it out of range
        // too, so the result is "".
        if (i < 0 || i >= groupList.length || i2 < 0 || i2 >= groupList[i].channels.length) {
            i3 = -1;
        } else {
            ChannelGroup channelGroup = groupList[i];
            ChannelInfo2 channelInfo2 = channelGroup.channels[i2];
            i3 = -1;
            int i4 = 0;
            outer:
            for (int i5 = 0; i5 < groupList.length; i5++) {
                ChannelGroup channelGroup2 = groupList[i5];
                if (channelGroup2.type != 4) {
                    for (int i6 = 0; i6 < channelGroup2.channels.length; i6++) {
                        i4++;
                        // A channel in a non-favorite group matches its own slot. A favorite's own
                        // slot is never visited because type 4 groups are skipped, so a favorite
                        // matches only through its key.
                        if (i5 != i || i6 != i2) {
                            if (channelGroup.type != 4 || !matchesFavoriteSourceKey(channelGroup2, channelGroup2.channels[i6], channelInfo2)) {
                                continue;
                            }
                        }
                        i3 = i4;
                        break outer;
                    }
                }
            }
        }
        // A match always yields at least 1. -1 means no match, for example a favorite with a null
        // key, and then the channel's own number field is returned.
        if (i3 > 0) {
            return String.valueOf(i3);
        }
        if (i >= 0 && i < groupList.length && i2 >= 0 && i2 < groupList[i].channels.length) {
            str = groupList[i].channels[i2].number;
        }
        return str;
    }

    // Source keys start with "<group name>\u001f<channel name>\u001f"
    private static boolean matchesFavoriteSourceKey(ChannelGroup channelGroup, ChannelInfo2 channelInfo2, ChannelInfo2 channelInfo22) {
        // A favorite without a key never matches, so channelNumber falls back to the favorite's
        // own number.
        if (channelInfo22.favoriteKey == null) {
            return false;
        }
        return channelInfo22.favoriteKey.startsWith(new StringBuilder().append(channelGroup.name).append("\u001f").append(channelInfo2.name).append("\u001f").toString());
    }

    /**
     * Always returns a new array of new objects of the same length and does not modify the source.
     * A null source array throws at the length read.
     */
    public static ChannelInfo2[] toWebviewChannels(ChannelInfo2[] channelInfoArr) {
        ChannelInfo2[] channelInfoArr2 = new ChannelInfo2[channelInfoArr.length];
        for (int i = 0; i < channelInfoArr.length; i++) {
            String[] strArr = channelInfoArr[i].urls;
            // A channel without a pid keeps the existing urls array reference unchanged.
            if (channelInfoArr[i].yangshipinPid != null && channelInfoArr[i].yangshipinPid.length() > 0) {
                String str = "webview://https://yangshipin.cn/tv/home?pid=" + channelInfoArr[i].yangshipinPid;
                String str2 = channelInfoArr[i].url;
                if (str2 == null) {
                    strArr = new String[]{str};
                } else {
                    strArr = new String[]{str, str2};
                }
            }
            channelInfoArr2[i] = new ChannelInfo2(channelInfoArr[i].number, channelInfoArr[i].name, channelInfoArr[i].streamId, strArr, channelInfoArr[i].yangshipinPid, channelInfoArr[i].yangshipinStreamId, channelInfoArr[i].yangshipinMaxDefinition, channelInfoArr[i].epgId);
        }
        return channelInfoArr2;
    }

    public static int wrapGroupIndex(int i) {
        int length = groupList.length;
        // Adding length after the remainder handles negative steps. With length 3, i=-1 gives 2
        // and i=4 gives 1.
        return ((i % length) + length) % length;
    }

    public static int wrapChannelIndex(ChannelInfo2[] channelInfoArr, int i) {
        int length = channelInfoArr.length;
        // The empty-array guard returns 0 instead of dividing by zero in the modulo.
        if (length == 0) {
            return 0;
        }
        return ((i % length) + length) % length;
    }

    public static ChannelInfo2 findChannelByCode(ChannelInfo2[] channelInfoArr, String str) {
        // Matches on pid only. An empty code returns null without scanning, and a null code throws
        // here.
        if (str.length() != 0) {
            for (ChannelInfo2 channelInfo2 : channelInfoArr) {
                if (str.equals(channelInfo2.yangshipinPid)) {
                    return channelInfo2;
                }
            }
            return null;
        }
        return null;
    }

    public static int firstNonEmptyGroup() {
        ChannelGroup[] groupList = ChannelGuide.groupList;
        // Reads the same snapshot for every check. It returns 0 when no group has channels, unlike
        // the -1 from nearestNonEmptyGroup.
        for (int i = 0; i < groupList.length; i++) {
            if (groupList[i].channels.length > 0) {
                return i;
            }
        }
        return 0;
    }
}
