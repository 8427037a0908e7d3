/*
 * Holds fixed tables of integer attribute ids, one int[] per set, plus int constants that give the
 * position of one id inside its set. No logic runs here. A caller passes a set wherever styled
 * attributes are read, then uses a matching IndexN constant to reach one entry by position; each
 * such constant equals N. All members are static, so every reader shares the same array objects.
 * The position constants stay right only while each array keeps its current order and length.
 */
package app.resources;

/**
 * Attribute id sets used when reading styled attributes, each followed by the
 * positions of single attributes within that set.
 */
public abstract class ResourceIds {
    /**
     * Twenty-nine ids, with no position constants after it, so any lookup by position must use a
     * literal index. Five of its values also appear in styleableAttrs5 (2130903117, 2130903124,
     * 2130903607, 2130904158, 2130904310). Changing one of those in only one array would make the
     * two sets disagree.
     */
    public static final int[] styleableAttrs1 = new int[]{2130903117, 2130903124, 2130903125, 2130903364, 2130903365, 2130903366, 2130903367, 2130903368, 2130903369, 2130903410, 2130903432, 2130903433, 2130903467, 2130903607, 2130903615, 2130903621, 2130903622, 2130903626, 2130903646, 2130903669, 2130903795, 2130903952, 2130904009, 2130904017, 2130904018, 2130904154, 2130904158, 2130904296, 2130904310};
    /**
     * Single-entry set, so 0 is its only valid index and any other index throws
     * ArrayIndexOutOfBoundsException. Its one value, 16842931, is also the first entry of
     * styleableAttrs44, styleableAttrs69 and styleableAttrs102.
     */
    public static final int[] styleableAttrs2 = new int[]{16842931};
    /**
     * Single-entry set whose value, 16843071, also heads styleableAttrs27 and sits in several
     * larger sets such as styleableAttrs39 and styleableAttrs133.
     */
    public static final int[] styleableAttrs3 = new int[]{16843071};
    /**
     * Zero-length set, so no index is valid and reading element 0 throws
     * ArrayIndexOutOfBoundsException. It is a separate object from the empty styleableAttrs14, so
     * an identity comparison (==) between the two is false even though both hold nothing.
     */
    public static final int[] styleableAttrs4 = new int[0];
    /**
     * Six ids with no position constants. Five of them repeat entries of styleableAttrs1;
     * 2130903279 is the only value not shared with that set.
     */
    public static final int[] styleableAttrs5 = new int[]{2130903117, 2130903124, 2130903279, 2130903607, 2130904158, 2130904310};
    /**
     * Two ids and no position constants, so a caller reading this set must index positions 0 and 1
     * by literal.
     */
    public static final int[] styleableAttrs6 = new int[]{2130903500, 2130903653};
    /**
     * Eight ids; the first, 16842994, is also in styleableAttrs129 and styleableAttrs143. No
     * position constants follow this array.
     */
    public static final int[] styleableAttrs7 = new int[]{16842994, 2130903192, 2130903195, 2130903784, 2130903785, 2130903947, 2130904087, 2130904095};
    /**
     * Its six values are the same, in the same order, as styleableAttrs124. The two are still
     * separate arrays, so writing an element of one leaves the other unchanged.
     */
    public static final int[] styleableAttrs8 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * Two ids. The second, 16843161, is also the first entry of styleableAttrs18 and the only
     * entry of styleableAttrs125.
     */
    public static final int[] styleableAttrs9 = new int[]{16842960, 16843161};
    public static final int[] styleableAttrs10 = new int[]{16843161, 16843849, 16843850, 16843851};
    /**
     * Nine ids, and the constants below name every position from 0 to 8. For example,
     * styleableAttrs11[styleableAttrs11Index3] reads 2130903467. The first value, 16842964, also
     * heads styleableAttrs75 and styleableAttrs141.
     */
    public static final int[] styleableAttrs11 = new int[]{16842964, 16843919, 16844096, 2130903467, 2130903501, 2130903773, 2130903774, 2130903775, 2130904143};
    /**
     * Each IndexN here is a static final int set from a literal, which makes it a compile-time
     * constant that javac copies into each class using it. If a value here changed, the classes
     * reading it would keep the old number until they were recompiled.
     */
    public static final int styleableAttrs11Index0 = 0;
    public static final int styleableAttrs11Index1 = 1;
    public static final int styleableAttrs11Index2 = 2;
    public static final int styleableAttrs11Index3 = 3;
    public static final int styleableAttrs11Index4 = 4;
    public static final int styleableAttrs11Index5 = 5;
    public static final int styleableAttrs11Index6 = 6;
    public static final int styleableAttrs11Index7 = 7;
    public static final int styleableAttrs11Index8 = 8;
    /**
     * Four ids with no position constants.
     */
    public static final int[] styleableAttrs12 = new int[]{2130904134, 2130904135, 2130904139, 2130904140};
    /**
     * Three ids, each named by a constant below: index 0 gives 2130903769 and index 2 gives
     * 2130903771.
     */
    public static final int[] styleableAttrs13 = new int[]{2130903769, 2130903770, 2130903771};
    public static final int styleableAttrs13Index0 = 0;
    public static final int styleableAttrs13Index1 = 1;
    public static final int styleableAttrs13Index2 = 2;
    /**
     * Second zero-length set; see styleableAttrs4 for how an empty set behaves on indexing and
     * identity.
     */
    public static final int[] styleableAttrs14 = new int[0];
    /**
     * Four ids whose first is a small value, 16843033, followed by three larger ones. The set has
     * no position constants.
     */
    public static final int[] styleableAttrs15 = new int[]{16843033, 2130904120, 2130904293, 2130904294};
    public static final int[] styleableAttrs16 = new int[]{16843074, 2130904287, 2130904288, 2130904289};
    /**
     * Seven ids starting with 16842804. That value is also the first entry of styleableAttrs18,
     * styleableAttrs30, styleableAttrs114, styleableAttrs115 and styleableAttrs136.
     */
    public static final int[] styleableAttrs17 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Twenty-two ids. Its last values 2130903572, 2130903582, 2130904202 and 2130904257 also close
     * styleableAttrs131, in the same relative order.
     */
    public static final int[] styleableAttrs18 = new int[]{16842804, 2130903110, 2130903111, 2130903112, 2130903113, 2130903114, 2130903447, 2130903448, 2130903449, 2130903450, 2130903452, 2130903453, 2130903454, 2130903455, 2130903474, 2130903536, 2130903572, 2130903582, 2130903697, 2130903777, 2130904202, 2130904257};
    /**
     * One of the longest sets in this class, and no position constants follow it. Any caller
     * indexing it must count positions by hand, so inserting an id here shifts every later
     * position that such a caller relies on.
     */
    public static final int[] styleableAttrs19 = new int[]{16842839, 16842926, 2130903043, 2130903044, 2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903053, 2130903054, 2130903055, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072, 2130903073, 2130903074, 2130903075, 2130903081, 2130903084, 2130903085, 2130903086, 2130903087, 2130903108, 2130903165, 2130903184, 2130903185, 2130903186, 2130903187, 2130903188, 2130903197, 2130903198, 2130903225, 2130903236, 2130903292, 2130903293, 2130903294, 2130903296, 2130903297, 2130903298, 2130903299, 2130903324, 2130903326, 2130903348, 2130903379, 2130903429, 2130903430, 2130903431, 2130903435, 2130903440, 2130903460, 2130903461, 2130903464, 2130903465, 2130903466, 2130903621, 2130903639, 2130903780, 2130903781, 2130903782, 2130903783, 2130903786, 2130903787, 2130903788, 2130903789, 2130903790, 2130903791, 2130903792, 2130903793, 2130903794, 2130903980, 2130903981, 2130903982, 2130904008, 2130904010, 2130904025, 2130904027, 2130904028, 2130904029, 2130904057, 2130904060, 2130904061, 2130904062, 2130904105, 2130904106, 2130904165, 2130904225, 2130904227, 2130904228, 2130904229, 2130904231, 2130904232, 2130904233, 2130904234, 2130904245, 2130904246, 2130904313, 2130904314, 2130904316, 2130904317, 2130904356, 2130904370, 2130904371, 2130904372, 2130904373, 2130904374, 2130904375, 2130904376, 2130904377, 2130904378, 2130904379};
    public static final int[] styleableAttrs20 = new int[]{2130903106, 2130903118, 2130903128, 2130903129, 2130903130, 2130903131, 2130903132, 2130903134, 2130903135, 2130903136, 2130903137, 2130903138, 2130903139, 2130903140, 2130903141, 2130903142, 2130903143, 2130903144, 2130903623, 2130903624, 2130903696, 2130903877, 2130903881, 2130903959, 2130903961, 2130904354, 2130904355};
    /**
     * Ten ids. The constants below name positions 1 through 9, and position 0 (16843065) has no
     * constant here. For example, styleableAttrs21Index1 selects 2130903612.
     */
    public static final int[] styleableAttrs21 = new int[]{16843065, 2130903612, 2130903647, 2130903652, 2130903891, 2130904079, 2130904081, 2130904325, 2130904328, 2130904335};
    public static final int styleableAttrs21Index1 = 1;
    public static final int styleableAttrs21Index2 = 2;
    public static final int styleableAttrs21Index3 = 3;
    public static final int styleableAttrs21Index4 = 4;
    public static final int styleableAttrs21Index5 = 5;
    public static final int styleableAttrs21Index6 = 6;
    public static final int styleableAttrs21Index7 = 7;
    public static final int styleableAttrs21Index8 = 8;
    public static final int styleableAttrs21Index9 = 9;
    /**
     * Seventeen ids and no position constants. It contains the value 2130903467, which also
     * appears in styleableAttrs11 and styleableAttrs47.
     */
    public static final int[] styleableAttrs22 = new int[]{2130903083, 2130903126, 2130903467, 2130903519, 2130903520, 2130903521, 2130903522, 2130903523, 2130903524, 2130903525, 2130903616, 2130903886, 2130903951, 2130903972, 2130903974, 2130903975, 2130904039};
    /**
     * Five ids whose last two, 2130904066 and 2130904074, form the same pair that makes up the
     * whole of styleableAttrs84.
     */
    public static final int[] styleableAttrs23 = new int[]{16843072, 2130903354, 2130903663, 2130904066, 2130904074};
    /**
     * Twenty-four ids, positions 0 to 23. Its first five values match the first five of
     * styleableAttrs118, and its entries from 2130903824 to 2130903979 overlap styleableAttrs61.
     */
    public static final int[] styleableAttrs24 = new int[]{16843039, 16843040, 16843840, 2130903126, 2130903151, 2130903152, 2130903153, 2130903154, 2130903155, 2130903157, 2130903158, 2130903159, 2130903160, 2130903589, 2130903824, 2130903825, 2130903826, 2130903972, 2130903974, 2130903975, 2130903979, 2130904066, 2130904074, 2130904078};
    /**
     * The named positions cover 0 to 21 and then 23. Position 22, which holds 2130904074, has no
     * constant here.
     */
    public static final int styleableAttrs24Index0 = 0;
    public static final int styleableAttrs24Index1 = 1;
    public static final int styleableAttrs24Index2 = 2;
    public static final int styleableAttrs24Index3 = 3;
    public static final int styleableAttrs24Index4 = 4;
    public static final int styleableAttrs24Index5 = 5;
    public static final int styleableAttrs24Index6 = 6;
    public static final int styleableAttrs24Index7 = 7;
    public static final int styleableAttrs24Index8 = 8;
    public static final int styleableAttrs24Index9 = 9;
    public static final int styleableAttrs24Index10 = 10;
    public static final int styleableAttrs24Index11 = 11;
    public static final int styleableAttrs24Index12 = 12;
    public static final int styleableAttrs24Index13 = 13;
    public static final int styleableAttrs24Index14 = 14;
    public static final int styleableAttrs24Index15 = 15;
    public static final int styleableAttrs24Index16 = 16;
    public static final int styleableAttrs24Index17 = 17;
    public static final int styleableAttrs24Index18 = 18;
    public static final int styleableAttrs24Index19 = 19;
    public static final int styleableAttrs24Index20 = 20;
    public static final int styleableAttrs24Index21 = 21;
    /**
     * Names the last position of the 24: styleableAttrs24[23] is 2130904078.
     */
    public static final int styleableAttrs24Index23 = 23;
    public static final int[] styleableAttrs25 = new int[]{2130903088};
    public static final int[] styleableAttrs26 = new int[]{2130904024, 2130904077};
    /**
     * Thirteen ids, but only one position constant follows: index 3. Every other entry must be
     * reached by a literal index.
     */
    public static final int[] styleableAttrs27 = new int[]{16843071, 16843072, 2130903201, 2130903202, 2130903203, 2130903205, 2130903206, 2130903207, 2130903370, 2130903371, 2130903373, 2130903374, 2130903376};
    /**
     * Picks styleableAttrs27[3], which is 2130903205, the fourth entry after 16843071, 16843072
     * and 2130903201.
     */
    public static final int styleableAttrs27Index3 = 3;
    /**
     * Eleven ids whose values sit close together. Only position 0 gets a constant below.
     */
    public static final int[] styleableAttrs28 = new int[]{2130903209, 2130903210, 2130903211, 2130903212, 2130903213, 2130903214, 2130903215, 2130903216, 2130903217, 2130903218, 2130903219};
    /**
     * styleableAttrs28[0] is 2130903209, the first and smallest entry of the set.
     */
    public static final int styleableAttrs28Index0 = 0;
    /**
     * Four ids; the first, 16843016, is the only small value, and the set has no position
     * constants.
     */
    public static final int[] styleableAttrs29 = new int[]{16843016, 2130903222, 2130903223, 2130903224};
    /**
     * Forty-two ids, positions 0 to 41. The constants below run from 0 to 37 and then 39 to 41, so
     * position 38 (2130904074) has no name here. Near the tail, Index37 reads 2130904066 and
     * Index39 reads 2130904084.
     */
    public static final int[] styleableAttrs30 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903228, 2130903229, 2130903233, 2130903234, 2130903237, 2130903238, 2130903239, 2130903241, 2130903242, 2130903243, 2130903244, 2130903245, 2130903246, 2130903247, 2130903252, 2130903253, 2130903254, 2130903256, 2130903272, 2130903273, 2130903274, 2130903275, 2130903276, 2130903277, 2130903278, 2130903487, 2130903613, 2130903627, 2130903631, 2130904042, 2130904066, 2130904074, 2130904084, 2130904247, 2130904262};
    /**
     * Every constant from here on equals its own index number, so these names add no offset.
     * Renumbering the array means changing each value by hand to match the new positions.
     */
    public static final int styleableAttrs30Index0 = 0;
    public static final int styleableAttrs30Index1 = 1;
    public static final int styleableAttrs30Index2 = 2;
    public static final int styleableAttrs30Index3 = 3;
    public static final int styleableAttrs30Index4 = 4;
    public static final int styleableAttrs30Index5 = 5;
    public static final int styleableAttrs30Index6 = 6;
    public static final int styleableAttrs30Index7 = 7;
    public static final int styleableAttrs30Index8 = 8;
    public static final int styleableAttrs30Index9 = 9;
    public static final int styleableAttrs30Index10 = 10;
    public static final int styleableAttrs30Index11 = 11;
    public static final int styleableAttrs30Index12 = 12;
    public static final int styleableAttrs30Index13 = 13;
    public static final int styleableAttrs30Index14 = 14;
    public static final int styleableAttrs30Index15 = 15;
    public static final int styleableAttrs30Index16 = 16;
    public static final int styleableAttrs30Index17 = 17;
    public static final int styleableAttrs30Index18 = 18;
    public static final int styleableAttrs30Index19 = 19;
    public static final int styleableAttrs30Index20 = 20;
    public static final int styleableAttrs30Index21 = 21;
    public static final int styleableAttrs30Index22 = 22;
    public static final int styleableAttrs30Index23 = 23;
    public static final int styleableAttrs30Index24 = 24;
    public static final int styleableAttrs30Index25 = 25;
    public static final int styleableAttrs30Index26 = 26;
    public static final int styleableAttrs30Index27 = 27;
    public static final int styleableAttrs30Index28 = 28;
    public static final int styleableAttrs30Index29 = 29;
    public static final int styleableAttrs30Index30 = 30;
    public static final int styleableAttrs30Index31 = 31;
    public static final int styleableAttrs30Index32 = 32;
    public static final int styleableAttrs30Index33 = 33;
    public static final int styleableAttrs30Index34 = 34;
    public static final int styleableAttrs30Index35 = 35;
    public static final int styleableAttrs30Index36 = 36;
    public static final int styleableAttrs30Index37 = 37;
    /**
     * The jump from Index37 to Index39 matches the unnamed position 38. Index40 reads 2130904247
     * and Index41 reads the last entry, 2130904262.
     */
    public static final int styleableAttrs30Index39 = 39;
    public static final int styleableAttrs30Index40 = 40;
    public static final int styleableAttrs30Index41 = 41;
    /**
     * Seven ids with no position constants; 2130904063 and 2130904097 are shared with
     * styleableAttrs76.
     */
    public static final int[] styleableAttrs31 = new int[]{2130903227, 2130903248, 2130903249, 2130903250, 2130904063, 2130904096, 2130904097};
    /**
     * Three ids, each named by a constant below, so all positions 0 to 2 are covered.
     */
    public static final int[] styleableAttrs32 = new int[]{2130903648, 2130903650, 2130903651};
    public static final int styleableAttrs32Index0 = 0;
    public static final int styleableAttrs32Index1 = 1;
    public static final int styleableAttrs32Index2 = 2;
    /**
     * Two ids, each named below: index 0 reads 2130903268 and index 1 reads 2130903271.
     */
    public static final int[] styleableAttrs33 = new int[]{2130903268, 2130903271};
    public static final int styleableAttrs33Index0 = 0;
    public static final int styleableAttrs33Index1 = 1;
    /**
     * Three ids, fully named below. Its middle value, 2130903855, is the only entry of
     * styleableAttrs108.
     */
    public static final int[] styleableAttrs34 = new int[]{2130903269, 2130903855, 2130904064};
    public static final int styleableAttrs34Index0 = 0;
    public static final int styleableAttrs34Index1 = 1;
    public static final int styleableAttrs34Index2 = 2;
    /**
     * Twenty-four ids and no position constants. It contains 2130904296, which also appears in
     * styleableAttrs1 and styleableAttrs135.
     */
    public static final int[] styleableAttrs35 = new int[]{2130903283, 2130903284, 2130903285, 2130903377, 2130903503, 2130903504, 2130903505, 2130903506, 2130903507, 2130903508, 2130903509, 2130903510, 2130903518, 2130903584, 2130903880, 2130904051, 2130904053, 2130904144, 2130904296, 2130904298, 2130904299, 2130904306, 2130904309, 2130904312};
    public static final int[] styleableAttrs36 = new int[]{2130903707, 2130903708};
    /**
     * Five ids. The first, 16843173, also heads styleableAttrs59 and sits at position 2 of
     * styleableAttrs99.
     */
    public static final int[] styleableAttrs37 = new int[]{16843173, 16843551, 16844359, 2130903089, 2130903692};
    /**
     * Four ids. The first two, 16843015 and 2130903189, are also the first two of
     * styleableAttrs80, and 2130903199 appears in both sets.
     */
    public static final int[] styleableAttrs38 = new int[]{16843015, 2130903189, 2130903199, 2130903200};
    public static final int[] styleableAttrs39 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903093, 2130903096, 2130903146, 2130903147, 2130903148, 2130903221, 2130903359, 2130903360, 2130903446, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903603, 2130903709, 2130903710, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742, 2130903743, 2130903744, 2130903745, 2130903746, 2130903747, 2130903748, 2130903749, 2130903750, 2130903751, 2130903752, 2130903753, 2130903754, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903762, 2130903763, 2130903764, 2130903767, 2130903772, 2130903941, 2130903942, 2130903988, 2130903995, 2130904001, 2130904019, 2130904020, 2130904021, 2130904338, 2130904340, 2130904342, 2130904361};
    /**
     * Another very long set that overlaps heavily with styleableAttrs39 and styleableAttrs42, but
     * each is its own array. Editing one does not update the others.
     */
    public static final int[] styleableAttrs40 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130903146, 2130903147, 2130903148, 2130903221, 2130903260, 2130903261, 2130903262, 2130903263, 2130903264, 2130903356, 2130903359, 2130903360, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903603, 2130903701, 2130903709, 2130903710, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742, 2130903743, 2130903744, 2130903745, 2130903746, 2130903747, 2130903748, 2130903749, 2130903750, 2130903751, 2130903752, 2130903753, 2130903754, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903762, 2130903763, 2130903764, 2130903767, 2130903768, 2130903772};
    public static final int[] styleableAttrs41 = new int[]{2130903362, 2130904000};
    /**
     * Long set close in content to styleableAttrs39. Neither has position constants, so the two
     * cannot be used interchangeably with one shared index.
     */
    public static final int[] styleableAttrs42 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903093, 2130903096, 2130903146, 2130903147, 2130903148, 2130903221, 2130903355, 2130903359, 2130903360, 2130903427, 2130903446, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903566, 2130903567, 2130903568, 2130903569, 2130903570, 2130903603, 2130903709, 2130903710, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742, 2130903743, 2130903744, 2130903745, 2130903746, 2130903747, 2130903748, 2130903749, 2130903751, 2130903752, 2130903753, 2130903754, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903762, 2130903763, 2130903764, 2130903767, 2130903772, 2130903941, 2130903942, 2130903988, 2130903995, 2130904001, 2130904021, 2130904132, 2130904340, 2130904342};
    public static final int[] styleableAttrs43 = new int[]{2130903691, 2130904142};
    /**
     * Seven ids, starting with 16842931, the same single value held by styleableAttrs2.
     */
    public static final int[] styleableAttrs44 = new int[]{16842931, 2130903704, 2130903705, 2130903706, 2130903755, 2130903765, 2130903766};
    /**
     * Eleven ids, mostly a close run from 2130903404 to 2130903413, with no position constants.
     */
    public static final int[] styleableAttrs45 = new int[]{2130903105, 2130903404, 2130903405, 2130903406, 2130903407, 2130903408, 2130903409, 2130903411, 2130903412, 2130903413, 2130903888};
    public static final int[] styleableAttrs46 = new int[]{2130903103, 2130903104, 2130903145, 2130903291, 2130903451, 2130903588, 2130904104, 2130904268};
    /**
     * Single-entry set holding 2130903467, a value that also appears in several larger sets, among
     * them styleableAttrs11, styleableAttrs22 and styleableAttrs75.
     */
    public static final int[] styleableAttrs47 = new int[]{2130903467};
    public static final int[] styleableAttrs48 = new int[]{2130903282, 2130903467, 2130903511, 2130903512, 2130903613, 2130904084, 2130904088};
    /**
     * Two ids, both named below. Its first value, 2130903149, is also the only entry of
     * styleableAttrs51.
     */
    public static final int[] styleableAttrs49 = new int[]{2130903149, 2130903150};
    public static final int styleableAttrs49Index0 = 0;
    public static final int styleableAttrs49Index1 = 1;
    public static final int[] styleableAttrs50 = new int[]{16842766, 2130903126, 2130903127, 2130903164, 2130903467, 2130903487, 2130903526, 2130903527, 2130903613, 2130903625, 2130903879, 2130904015, 2130904042, 2130904066, 2130904074, 2130904084, 2130904350};
    /**
     * One entry, read through Index0 as 2130903149, the same value as styleableAttrs49[0].
     */
    public static final int[] styleableAttrs51 = new int[]{2130903149};
    public static final int styleableAttrs51Index0 = 0;
    public static final int[] styleableAttrs52 = new int[]{2130903680, 2130903778};
    /**
     * Eight ids that rise by one each step, from 2130903573 to 2130903580.
     */
    public static final int[] styleableAttrs53 = new int[]{2130903573, 2130903574, 2130903575, 2130903576, 2130903577, 2130903578, 2130903579, 2130903580};
    public static final int[] styleableAttrs54 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903571, 2130903581, 2130903582, 2130903583, 2130904347};
    /**
     * Three ids, all named below: index 0 reads 16843017, index 1 reads 16843264 and index 2 reads
     * 2130903586.
     */
    public static final int[] styleableAttrs55 = new int[]{16843017, 16843264, 2130903586};
    public static final int styleableAttrs55Index0 = 0;
    public static final int styleableAttrs55Index1 = 1;
    public static final int styleableAttrs55Index2 = 2;
    /**
     * Three ids. styleableAttrs57 is the same set with the middle value 16842960 left out, so one
     * index means different entries in the two sets: position 1 is 16842960 here but 16842961
     * there.
     */
    public static final int[] styleableAttrs56 = new int[]{16842755, 16842960, 16842961};
    public static final int[] styleableAttrs57 = new int[]{16842755, 16842961};
    public static final int[] styleableAttrs58 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] styleableAttrs59 = new int[]{16843173, 16844052};
    public static final int[] styleableAttrs60 = new int[]{2130903091, 2130903161, 2130903183, 2130903378, 2130903399, 2130903640, 2130903641, 2130903642, 2130903643, 2130903970, 2130904044, 2130904045, 2130904047, 2130904363};
    /**
     * Eight ids, seven of which also appear, in the same order, in styleableAttrs24 (positions 14
     * to 20 there). 2130903977 is the one value not found in that set.
     */
    public static final int[] styleableAttrs61 = new int[]{2130903824, 2130903825, 2130903826, 2130903972, 2130903974, 2130903975, 2130903977, 2130903979};
    public static final int[] styleableAttrs62 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903403, 2130903587, 2130903941, 2130903943, 2130904338, 2130904340, 2130904342};
    /**
     * Twenty-one ids. The first sixteen equal those of styleableAttrs65. Here the tail runs
     * 2130904365 to 2130904369, while that set's tail runs 2130904364 to 2130904368, so positions
     * 16 to 20 differ by one step.
     */
    public static final int[] styleableAttrs63 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903403, 2130903587, 2130903941, 2130903943, 2130904340, 2130904342, 2130904365, 2130904366, 2130904367, 2130904368, 2130904369};
    public static final int[] styleableAttrs64 = new int[]{2130903403, 2130903446, 2130903587, 2130903689, 2130903943, 2130903988, 2130903990, 2130903991, 2130903992, 2130903993, 2130904098, 2130904340};
    /**
     * Same length and first sixteen entries as styleableAttrs63, with a tail shifted down by one
     * value. Neither set has position constants.
     */
    public static final int[] styleableAttrs65 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903403, 2130903587, 2130903941, 2130903943, 2130904340, 2130904342, 2130904364, 2130904365, 2130904366, 2130904367, 2130904368};
    public static final int[] styleableAttrs66 = new int[]{2130903587, 2130903943, 2130903944, 2130903945, 2130903962, 2130903964, 2130903965, 2130904344, 2130904345, 2130904346, 2130904358, 2130904359, 2130904360};
    public static final int[] styleableAttrs67 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130903146, 2130903147, 2130903148, 2130903221, 2130903359, 2130903360, 2130903603, 2130903709, 2130903710, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742, 2130903744, 2130903745, 2130903746, 2130903747, 2130903748, 2130903749, 2130903750, 2130903751, 2130903752, 2130903753, 2130903754, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903762, 2130903763, 2130903764, 2130903767, 2130903772, 2130903878, 2130903883, 2130903890, 2130903894};
    public static final int[] styleableAttrs68 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130903433, 2130903438, 2130903884, 2130904082};
    public static final int[] styleableAttrs69 = new int[]{16842931, 16842996, 16842997, 16843137};
    /**
     * Three ids, fully named below, ending with 2130904334. That value is also the last entry of
     * styleableAttrs119.
     */
    public static final int[] styleableAttrs70 = new int[]{2130903645, 2130903649, 2130904334};
    public static final int styleableAttrs70Index0 = 0;
    public static final int styleableAttrs70Index1 = 1;
    public static final int styleableAttrs70Index2 = 2;
    public static final int[] styleableAttrs71 = new int[]{16843436, 16843437};
    public static final int[] styleableAttrs72 = new int[]{2130903119, 2130903120, 2130903121, 2130903122, 2130903126};
    /**
     * Six ids rising by one each, from 2130903827 to 2130903832.
     */
    public static final int[] styleableAttrs73 = new int[]{2130903827, 2130903828, 2130903829, 2130903830, 2130903831, 2130903832};
    /**
     * Seven ids, every position from 0 to 6 named below. For example, styleableAttrs74Index2 reads
     * 2130903459.
     */
    public static final int[] styleableAttrs74 = new int[]{16843296, 16843916, 2130903459, 2130904091, 2130904092, 2130904093, 2130904094};
    public static final int styleableAttrs74Index0 = 0;
    public static final int styleableAttrs74Index1 = 1;
    public static final int styleableAttrs74Index2 = 2;
    public static final int styleableAttrs74Index3 = 3;
    public static final int styleableAttrs74Index4 = 4;
    public static final int styleableAttrs74Index5 = 5;
    public static final int styleableAttrs74Index6 = 6;
    /**
     * Twenty-two ids, positions 0 to 21. The constants below cover 0 to 16 and then 19 to 21, so
     * positions 17 and 18 (2130904066 and 2130904074) have no names.
     */
    public static final int[] styleableAttrs75 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903126, 2130903127, 2130903387, 2130903467, 2130903626, 2130903628, 2130903629, 2130903630, 2130903632, 2130903633, 2130904042, 2130904066, 2130904074, 2130904146, 2130904147, 2130904311};
    public static final int styleableAttrs75Index0 = 0;
    public static final int styleableAttrs75Index1 = 1;
    public static final int styleableAttrs75Index2 = 2;
    public static final int styleableAttrs75Index3 = 3;
    public static final int styleableAttrs75Index4 = 4;
    public static final int styleableAttrs75Index5 = 5;
    public static final int styleableAttrs75Index6 = 6;
    public static final int styleableAttrs75Index7 = 7;
    public static final int styleableAttrs75Index8 = 8;
    public static final int styleableAttrs75Index9 = 9;
    public static final int styleableAttrs75Index10 = 10;
    public static final int styleableAttrs75Index11 = 11;
    public static final int styleableAttrs75Index12 = 12;
    public static final int styleableAttrs75Index13 = 13;
    public static final int styleableAttrs75Index14 = 14;
    public static final int styleableAttrs75Index15 = 15;
    public static final int styleableAttrs75Index16 = 16;
    /**
     * Resumes after the two unnamed positions: styleableAttrs75[19] is 2130904146, and Index16
     * just above reads 2130904042.
     */
    public static final int styleableAttrs75Index19 = 19;
    public static final int styleableAttrs75Index20 = 20;
    public static final int styleableAttrs75Index21 = 21;
    /**
     * Four ids, all named below. Its first value, 16842766, also heads styleableAttrs50,
     * styleableAttrs90, styleableAttrs119 and styleableAttrs133.
     */
    public static final int[] styleableAttrs76 = new int[]{16842766, 2130903226, 2130904063, 2130904097};
    public static final int styleableAttrs76Index0 = 0;
    public static final int styleableAttrs76Index1 = 1;
    public static final int styleableAttrs76Index2 = 2;
    public static final int styleableAttrs76Index3 = 3;
    /**
     * Eleven ids. The constants name positions 1 to 5 and 7 to 10, leaving position 0 (16843277)
     * and position 6 (2130903957) unnamed.
     */
    public static final int[] styleableAttrs77 = new int[]{16843277, 2130903126, 2130903416, 2130903417, 2130903418, 2130903419, 2130903957, 2130904026, 2130904380, 2130904381, 2130904382};
    public static final int styleableAttrs77Index1 = 1;
    public static final int styleableAttrs77Index2 = 2;
    public static final int styleableAttrs77Index3 = 3;
    public static final int styleableAttrs77Index4 = 4;
    public static final int styleableAttrs77Index5 = 5;
    public static final int styleableAttrs77Index7 = 7;
    public static final int styleableAttrs77Index8 = 8;
    public static final int styleableAttrs77Index9 = 9;
    public static final int styleableAttrs77Index10 = 10;
    /**
     * Ten ids, fully named below. Its first four, 16843191 to 16843194, are also positions 1 to 4
     * of styleableAttrs75, so the same value sits one index higher there.
     */
    public static final int[] styleableAttrs78 = new int[]{16843191, 16843192, 16843193, 16843194, 2130903661, 2130903673, 2130903674, 2130903681, 2130903682, 2130903687};
    public static final int styleableAttrs78Index0 = 0;
    public static final int styleableAttrs78Index1 = 1;
    public static final int styleableAttrs78Index2 = 2;
    public static final int styleableAttrs78Index3 = 3;
    public static final int styleableAttrs78Index4 = 4;
    public static final int styleableAttrs78Index5 = 5;
    public static final int styleableAttrs78Index6 = 6;
    public static final int styleableAttrs78Index7 = 7;
    public static final int styleableAttrs78Index8 = 8;
    public static final int styleableAttrs78Index9 = 9;
    /**
     * Thirteen ids. The constants cover positions 0 to 7, 11 and 12, so positions 8, 9 and 10
     * (2130904066, 2130904074, 2130904136) have no names here.
     */
    public static final int[] styleableAttrs79 = new int[]{16843237, 2130903204, 2130903228, 2130903230, 2130903231, 2130903232, 2130903233, 2130904042, 2130904066, 2130904074, 2130904136, 2130904146, 2130904147};
    public static final int styleableAttrs79Index0 = 0;
    public static final int styleableAttrs79Index1 = 1;
    public static final int styleableAttrs79Index2 = 2;
    public static final int styleableAttrs79Index3 = 3;
    public static final int styleableAttrs79Index4 = 4;
    public static final int styleableAttrs79Index5 = 5;
    public static final int styleableAttrs79Index6 = 6;
    public static final int styleableAttrs79Index7 = 7;
    /**
     * Index11 reads 2130904146 and Index12 reads 2130904147, the last two entries of the set.
     */
    public static final int styleableAttrs79Index11 = 11;
    public static final int styleableAttrs79Index12 = 12;
    /**
     * Eleven ids. The constants name every position except 5, which holds 2130903199. That value
     * is also position 0 of styleableAttrs83.
     */
    public static final int[] styleableAttrs80 = new int[]{16843015, 2130903189, 2130903191, 2130903193, 2130903194, 2130903199, 2130903220, 2130903235, 2130903489, 2130903496, 2130904352};
    public static final int styleableAttrs80Index0 = 0;
    public static final int styleableAttrs80Index1 = 1;
    public static final int styleableAttrs80Index2 = 2;
    public static final int styleableAttrs80Index3 = 3;
    public static final int styleableAttrs80Index4 = 4;
    /**
     * Skips from Index4 to Index6 because position 5 is unnamed. styleableAttrs80[6] is
     * 2130903220.
     */
    public static final int styleableAttrs80Index6 = 6;
    public static final int styleableAttrs80Index7 = 7;
    public static final int styleableAttrs80Index8 = 8;
    public static final int styleableAttrs80Index9 = 9;
    public static final int styleableAttrs80Index10 = 10;
    public static final int[] styleableAttrs81 = new int[]{2130904137, 2130904138};
    /**
     * Five ids. The constants name positions 0 to 3, so the last entry, 2130903698, has no name
     * here.
     */
    public static final int[] styleableAttrs82 = new int[]{2130903434, 2130903436, 2130903437, 2130903439, 2130903698};
    public static final int styleableAttrs82Index0 = 0;
    public static final int styleableAttrs82Index1 = 1;
    public static final int styleableAttrs82Index2 = 2;
    public static final int styleableAttrs82Index3 = 3;
    /**
     * Two ids, both named, and both found in styleableAttrs80 at positions 5 and 10. The same
     * value therefore sits at different indexes in the two sets.
     */
    public static final int[] styleableAttrs83 = new int[]{2130903199, 2130904352};
    public static final int styleableAttrs83Index0 = 0;
    public static final int styleableAttrs83Index1 = 1;
    /**
     * Holds only the pair 2130904066 and 2130904074, which recurs at different positions in many
     * larger sets, for example 37 and 38 of styleableAttrs30 and 62 and 63 of styleableAttrs133.
     */
    public static final int[] styleableAttrs84 = new int[]{2130904066, 2130904074};
    public static final int styleableAttrs84Index0 = 0;
    public static final int styleableAttrs84Index1 = 1;
    public static final int[] styleableAttrs85 = new int[]{2130904272, 2130904273, 2130904274, 2130904275, 2130904329, 2130904330, 2130904331};
    /**
     * Three ids, fully named. It matches styleableAttrs87 at positions 1 and 2 and differs only at
     * position 0 (16843958 here, 16842804 there).
     */
    public static final int[] styleableAttrs86 = new int[]{16843958, 16844159, 2130903777};
    public static final int styleableAttrs86Index0 = 0;
    public static final int styleableAttrs86Index1 = 1;
    public static final int styleableAttrs86Index2 = 2;
    public static final int[] styleableAttrs87 = new int[]{16842804, 16844159, 2130903777};
    public static final int styleableAttrs87Index0 = 0;
    public static final int styleableAttrs87Index1 = 1;
    public static final int styleableAttrs87Index2 = 2;
    public static final int[] styleableAttrs88 = new int[]{2130903126, 2130903270, 2130903690};
    /**
     * Five ids, every position named below, from 2130903796 at index 0 to 2130904297 at index 4.
     */
    public static final int[] styleableAttrs89 = new int[]{2130903796, 2130903798, 2130903951, 2130904155, 2130904297};
    public static final int styleableAttrs89Index0 = 0;
    public static final int styleableAttrs89Index1 = 1;
    public static final int styleableAttrs89Index2 = 2;
    public static final int styleableAttrs89Index3 = 3;
    public static final int styleableAttrs89Index4 = 4;
    public static final int[] styleableAttrs90 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] styleableAttrs91 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903056, 2130903076, 2130903078, 2130903090, 2130903363, 2130903632, 2130903633, 2130903960, 2130904080, 2130904319};
    /**
     * Nine ids and no position constants; six of them are consecutive, from 16843052 to 16843057.
     */
    public static final int[] styleableAttrs92 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130904014, 2130904148};
    /**
     * Six ids rising by one each, from 2130903895 to 2130903900.
     */
    public static final int[] styleableAttrs93 = new int[]{2130903895, 2130903896, 2130903897, 2130903898, 2130903899, 2130903900};
    public static final int[] styleableAttrs94 = new int[]{2130903093, 2130903096, 2130903446, 2130903940, 2130903942, 2130903988, 2130904019, 2130904020, 2130904021, 2130904340};
    public static final int[] styleableAttrs95 = new int[]{2130903963, 2130903966};
    public static final int[] styleableAttrs96 = new int[]{2130903100, 2130903400, 2130903701, 2130903901, 2130903941, 2130904085};
    public static final int[] styleableAttrs97 = new int[]{2130903420, 2130903702};
    public static final int[] styleableAttrs98 = new int[]{2130904199, 2130904200, 2130904201};
    public static final int[] styleableAttrs99 = new int[]{16843093, 16843097, 16843173, 2130903823, 2130904066};
    public static final int[] styleableAttrs100 = new int[]{2130903079, 2130903126, 2130903467, 2130903659, 2130903660, 2130903665, 2130903666, 2130903670, 2130903671, 2130903672, 2130903684, 2130903685, 2130903686, 2130903687, 2130903695, 2130903885};
    public static final int[] styleableAttrs101 = new int[]{2130903606, 2130903668, 2130903887, 2130903972, 2130903977, 2130903979, 2130904066, 2130904074};
    /**
     * Long set with no position constants. It shares with styleableAttrs100 several values from
     * 2130903660 to 2130903687, though at different positions.
     */
    public static final int[] styleableAttrs102 = new int[]{16842931, 16842964, 16842973, 16843039, 2130903167, 2130903436, 2130903437, 2130903457, 2130903467, 2130903606, 2130903660, 2130903662, 2130903664, 2130903665, 2130903666, 2130903667, 2130903672, 2130903673, 2130903674, 2130903675, 2130903676, 2130903677, 2130903678, 2130903679, 2130903683, 2130903685, 2130903687, 2130903688, 2130903885, 2130904066, 2130904074, 2130904149, 2130904150, 2130904151, 2130904152, 2130904320};
    public static final int[] styleableAttrs103 = new int[]{2130903267, 2130904197};
    public static final int[] styleableAttrs104 = new int[]{2130903107, 2130903441, 2130903444, 2130903445, 2130903776, 2130903874, 2130903882, 2130903946, 2130903955, 2130903968, 2130904043, 2130904115, 2130904116, 2130904117, 2130904118, 2130904119, 2130904321, 2130904322, 2130904323};
    public static final int[] styleableAttrs105 = new int[]{16843126, 16843465, 2130903969};
    public static final int[] styleableAttrs106 = new int[]{2130904133};
    public static final int[] styleableAttrs107 = new int[]{16842972, 16843551, 2130903743, 2130903941, 2130904361};
    /**
     * Single-entry set; Index0 below reads 2130903855, which also sits at position 1 of
     * styleableAttrs34.
     */
    public static final int[] styleableAttrs108 = new int[]{2130903855};
    public static final int styleableAttrs108Index0 = 0;
    public static final int[] styleableAttrs109 = new int[]{2130903892, 2130904353};
    public static final int[] styleableAttrs110 = new int[]{2130903971, 2130903978};
    /**
     * Twelve ids, but only position 0 gets a constant. That entry, 16842948, is also the only
     * value of styleableAttrs142.
     */
    public static final int[] styleableAttrs111 = new int[]{16842948, 16842987, 16842993, 2130903528, 2130903529, 2130903530, 2130903531, 2130903532, 2130903703, 2130904041, 2130904103, 2130904121};
    public static final int styleableAttrs111Index0 = 0;
    public static final int[] styleableAttrs112 = new int[]{2130903654};
    /**
     * One entry; Index0 below reads 2130903156.
     */
    public static final int[] styleableAttrs113 = new int[]{2130903156};
    public static final int styleableAttrs113Index0 = 0;
    public static final int[] styleableAttrs114 = new int[]{16842804, 16843087, 16843088, 2130903126, 2130903421, 2130903423, 2130903467, 2130903585, 2130903614, 2130903951, 2130904146, 2130904147, 2130904295};
    public static final int[] styleableAttrs115 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130903094, 2130903095, 2130903109, 2130903116, 2130903126, 2130903272, 2130903353, 2130903422, 2130903590, 2130903606, 2130903614, 2130903634, 2130903700, 2130904022, 2130904023, 2130904054, 2130904055, 2130904056, 2130904153, 2130904162, 2130904351, 2130904362};
    /**
     * Ten ids, all named below. The values skip 2130903387 between index 4 (2130903386) and index
     * 5 (2130903388).
     */
    public static final int[] styleableAttrs116 = new int[]{2130903382, 2130903383, 2130903384, 2130903385, 2130903386, 2130903388, 2130903389, 2130903390, 2130903391, 2130903392};
    public static final int styleableAttrs116Index0 = 0;
    public static final int styleableAttrs116Index1 = 1;
    public static final int styleableAttrs116Index2 = 2;
    public static final int styleableAttrs116Index3 = 3;
    public static final int styleableAttrs116Index4 = 4;
    public static final int styleableAttrs116Index5 = 5;
    public static final int styleableAttrs116Index6 = 6;
    public static final int styleableAttrs116Index7 = 7;
    public static final int styleableAttrs116Index8 = 8;
    public static final int styleableAttrs116Index9 = 9;
    public static final int[] styleableAttrs117 = new int[]{2130903370, 2130903371, 2130903372, 2130903373, 2130903374, 2130903375, 2130903376, 2130904066, 2130904074, 2130904146, 2130904147};
    /**
     * Eight ids. The constants name positions 2 to 6 only, leaving 16843039, 16843040 and
     * 2130904074 at positions 0, 1 and 7 unnamed. Its first five values equal the first five of
     * styleableAttrs24.
     */
    public static final int[] styleableAttrs118 = new int[]{16843039, 16843040, 16843840, 2130903126, 2130903151, 2130903381, 2130904066, 2130904074};
    public static final int styleableAttrs118Index2 = 2;
    public static final int styleableAttrs118Index3 = 3;
    public static final int styleableAttrs118Index4 = 4;
    public static final int styleableAttrs118Index5 = 5;
    public static final int styleableAttrs118Index6 = 6;
    public static final int[] styleableAttrs119 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130903604, 2130903605, 2130903693, 2130903694, 2130903893, 2130904269, 2130904270, 2130904271, 2130904276, 2130904277, 2130904278, 2130904282, 2130904283, 2130904284, 2130904285, 2130904286, 2130904290, 2130904291, 2130904292, 2130904325, 2130904326, 2130904327, 2130904332, 2130904333, 2130904334};
    public static final int[] styleableAttrs120 = new int[]{2130904100, 2130904101, 2130904102};
    /**
     * Ten ids, fully named below. For example, Index6 reads 2130903467 and Index9 reads
     * 2130904074.
     */
    public static final int[] styleableAttrs121 = new int[]{16843039, 2130903077, 2130903098, 2130903123, 2130903126, 2130903127, 2130903467, 2130903875, 2130904066, 2130904074};
    public static final int styleableAttrs121Index0 = 0;
    public static final int styleableAttrs121Index1 = 1;
    public static final int styleableAttrs121Index2 = 2;
    public static final int styleableAttrs121Index3 = 3;
    public static final int styleableAttrs121Index4 = 4;
    public static final int styleableAttrs121Index5 = 5;
    public static final int styleableAttrs121Index6 = 6;
    public static final int styleableAttrs121Index7 = 7;
    public static final int styleableAttrs121Index8 = 8;
    public static final int styleableAttrs121Index9 = 9;
    public static final int[] styleableAttrs122 = new int[]{16842930, 16843126, 16843131, 16843362, 2130904009};
    /**
     * Two ids. The second, 2130903361, is also the first entry of styleableAttrs139.
     */
    public static final int[] styleableAttrs123 = new int[]{16842960, 2130903361};
    /**
     * Same six values in the same order as styleableAttrs8, kept as a distinct array object.
     */
    public static final int[] styleableAttrs124 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] styleableAttrs125 = new int[]{16843161};
    public static final int[] styleableAttrs126 = new int[]{2130903424};
    public static final int[] styleableAttrs127 = new int[]{16843044, 16843045, 16843074, 2130904086, 2130904114, 2130904163, 2130904164, 2130904166, 2130904279, 2130904280, 2130904281, 2130904324, 2130904336, 2130904337};
    public static final int[] styleableAttrs128 = new int[]{2130904352};
    public static final int[] styleableAttrs129 = new int[]{16842754, 16842994, 16843087};
    /**
     * Twenty-seven ids drawn from a run between 2130904167 and 2130904195, with a few values in
     * that range skipped. The set has no position constants.
     */
    public static final int[] styleableAttrs130 = new int[]{2130904167, 2130904168, 2130904169, 2130904170, 2130904171, 2130904172, 2130904173, 2130904174, 2130904175, 2130904176, 2130904177, 2130904178, 2130904179, 2130904180, 2130904181, 2130904182, 2130904183, 2130904184, 2130904185, 2130904186, 2130904187, 2130904188, 2130904190, 2130904191, 2130904193, 2130904194, 2130904195};
    /**
     * Sixteen ids. The constants cover 0 to 10, 12 and 14, so positions 11 (16844165), 13
     * (2130903582) and 15 (2130904257) have no names.
     */
    public static final int[] styleableAttrs131 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903572, 2130903582, 2130904202, 2130904257};
    public static final int styleableAttrs131Index0 = 0;
    public static final int styleableAttrs131Index1 = 1;
    public static final int styleableAttrs131Index2 = 2;
    public static final int styleableAttrs131Index3 = 3;
    public static final int styleableAttrs131Index4 = 4;
    public static final int styleableAttrs131Index5 = 5;
    public static final int styleableAttrs131Index6 = 6;
    public static final int styleableAttrs131Index7 = 7;
    public static final int styleableAttrs131Index8 = 8;
    public static final int styleableAttrs131Index9 = 9;
    public static final int styleableAttrs131Index10 = 10;
    public static final int styleableAttrs131Index12 = 12;
    public static final int styleableAttrs131Index14 = 14;
    /**
     * Single-entry set; its Index0 below reads 2130904252.
     */
    public static final int[] styleableAttrs132 = new int[]{2130904252};
    public static final int styleableAttrs132Index0 = 0;
    /**
     * Seventy-four ids, positions 0 to 73. The constants cover 0 to 61 and 64 to 73, so positions
     * 62 and 63, which hold 2130904066 and 2130904074, have no names.
     */
    public static final int[] styleableAttrs133 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130903172, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177, 2130903178, 2130903179, 2130903180, 2130903181, 2130903182, 2130903393, 2130903394, 2130903395, 2130903396, 2130903397, 2130903398, 2130903401, 2130903402, 2130903476, 2130903477, 2130903478, 2130903479, 2130903480, 2130903481, 2130903482, 2130903483, 2130903490, 2130903491, 2130903492, 2130903493, 2130903494, 2130903495, 2130903497, 2130903498, 2130903502, 2130903608, 2130903609, 2130903610, 2130903611, 2130903617, 2130903618, 2130903619, 2130903620, 2130903983, 2130903984, 2130903985, 2130903986, 2130903987, 2130903997, 2130903998, 2130903999, 2130904011, 2130904012, 2130904013, 2130904066, 2130904074, 2130904124, 2130904125, 2130904126, 2130904127, 2130904128, 2130904129, 2130904130, 2130904159, 2130904160, 2130904161};
    public static final int styleableAttrs133Index0 = 0;
    public static final int styleableAttrs133Index1 = 1;
    public static final int styleableAttrs133Index2 = 2;
    public static final int styleableAttrs133Index3 = 3;
    public static final int styleableAttrs133Index4 = 4;
    public static final int styleableAttrs133Index5 = 5;
    public static final int styleableAttrs133Index6 = 6;
    public static final int styleableAttrs133Index7 = 7;
    public static final int styleableAttrs133Index8 = 8;
    public static final int styleableAttrs133Index9 = 9;
    public static final int styleableAttrs133Index10 = 10;
    public static final int styleableAttrs133Index11 = 11;
    public static final int styleableAttrs133Index12 = 12;
    public static final int styleableAttrs133Index13 = 13;
    public static final int styleableAttrs133Index14 = 14;
    public static final int styleableAttrs133Index15 = 15;
    public static final int styleableAttrs133Index16 = 16;
    public static final int styleableAttrs133Index17 = 17;
    public static final int styleableAttrs133Index18 = 18;
    public static final int styleableAttrs133Index19 = 19;
    public static final int styleableAttrs133Index20 = 20;
    public static final int styleableAttrs133Index21 = 21;
    public static final int styleableAttrs133Index22 = 22;
    public static final int styleableAttrs133Index23 = 23;
    public static final int styleableAttrs133Index24 = 24;
    public static final int styleableAttrs133Index25 = 25;
    public static final int styleableAttrs133Index26 = 26;
    public static final int styleableAttrs133Index27 = 27;
    public static final int styleableAttrs133Index28 = 28;
    public static final int styleableAttrs133Index29 = 29;
    public static final int styleableAttrs133Index30 = 30;
    public static final int styleableAttrs133Index31 = 31;
    public static final int styleableAttrs133Index32 = 32;
    public static final int styleableAttrs133Index33 = 33;
    public static final int styleableAttrs133Index34 = 34;
    public static final int styleableAttrs133Index35 = 35;
    public static final int styleableAttrs133Index36 = 36;
    public static final int styleableAttrs133Index37 = 37;
    public static final int styleableAttrs133Index38 = 38;
    public static final int styleableAttrs133Index39 = 39;
    public static final int styleableAttrs133Index40 = 40;
    public static final int styleableAttrs133Index41 = 41;
    public static final int styleableAttrs133Index42 = 42;
    public static final int styleableAttrs133Index43 = 43;
    public static final int styleableAttrs133Index44 = 44;
    public static final int styleableAttrs133Index45 = 45;
    public static final int styleableAttrs133Index46 = 46;
    public static final int styleableAttrs133Index47 = 47;
    public static final int styleableAttrs133Index48 = 48;
    public static final int styleableAttrs133Index49 = 49;
    public static final int styleableAttrs133Index50 = 50;
    public static final int styleableAttrs133Index51 = 51;
    public static final int styleableAttrs133Index52 = 52;
    public static final int styleableAttrs133Index53 = 53;
    public static final int styleableAttrs133Index54 = 54;
    public static final int styleableAttrs133Index55 = 55;
    public static final int styleableAttrs133Index56 = 56;
    public static final int styleableAttrs133Index57 = 57;
    public static final int styleableAttrs133Index58 = 58;
    public static final int styleableAttrs133Index59 = 59;
    public static final int styleableAttrs133Index60 = 60;
    public static final int styleableAttrs133Index61 = 61;
    /**
     * Continues after the unnamed pair: styleableAttrs133[64] is 2130904124 and Index73 reads the
     * last entry, 2130904161.
     */
    public static final int styleableAttrs133Index64 = 64;
    public static final int styleableAttrs133Index65 = 65;
    public static final int styleableAttrs133Index66 = 66;
    public static final int styleableAttrs133Index67 = 67;
    public static final int styleableAttrs133Index68 = 68;
    public static final int styleableAttrs133Index69 = 69;
    public static final int styleableAttrs133Index70 = 70;
    public static final int styleableAttrs133Index71 = 71;
    public static final int styleableAttrs133Index72 = 72;
    public static final int styleableAttrs133Index73 = 73;
    /**
     * Three ids, each named below; index 0 reads 16842804.
     */
    public static final int[] styleableAttrs134 = new int[]{16842804, 2130903485, 2130903486};
    public static final int styleableAttrs134Index0 = 0;
    public static final int styleableAttrs134Index1 = 1;
    public static final int styleableAttrs134Index2 = 2;
    /**
     * Thirty ids and no position constants. It repeats the run 2130903364 to 2130903369 also found
     * in styleableAttrs1.
     */
    public static final int[] styleableAttrs135 = new int[]{16842927, 16843072, 2130903190, 2130903280, 2130903281, 2130903364, 2130903365, 2130903366, 2130903367, 2130903368, 2130903369, 2130903795, 2130903797, 2130903876, 2130903885, 2130903949, 2130903950, 2130904009, 2130904154, 2130904156, 2130904157, 2130904296, 2130904300, 2130904301, 2130904302, 2130904303, 2130904304, 2130904305, 2130904307, 2130904308};
    public static final int[] styleableAttrs136 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130903126, 2130904083};
    public static final int[] styleableAttrs137 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130904338};
    public static final int[] styleableAttrs138 = new int[]{16842960, 2130903115, 2130903357, 2130903358, 2130903462, 2130903702, 2130903938, 2130903988, 2130904122, 2130904339, 2130904341};
    public static final int[] styleableAttrs139 = new int[]{2130903361, 2130904035, 2130904036, 2130904037, 2130904038};
    public static final int[] styleableAttrs140 = new int[]{16842752, 16842970, 2130903973, 2130903976, 2130904267};
    /**
     * Three ids whose first, 16842964, also heads styleableAttrs11 and styleableAttrs75. No
     * constants name positions here.
     */
    public static final int[] styleableAttrs141 = new int[]{16842964, 2130903126, 2130903127};
    public static final int[] styleableAttrs142 = new int[]{16842948};
    /**
     * Last set in the class: three ids, the first two of which (16842960 and 16842994) also appear
     * in other sets above. It has no position constants.
     */
    public static final int[] styleableAttrs143 = new int[]{16842960, 16842994, 16842995};
}
