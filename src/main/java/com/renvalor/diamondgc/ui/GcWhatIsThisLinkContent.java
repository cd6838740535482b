/*
 * Builds the HTML help fragments for GC graphs, one static method per graph. Each method takes no
 * parameters and shares no state with the others: every call creates a fresh StringBuilder, chains
 * append calls in reading order and returns the finished string. The methods never call each other
 * and need no call order, so the caller just picks the one that matches the graph it shows. The
 * first group covers Java heap, generation, duration and promotion graphs. The second group covers
 * the same kinds of graphs for the .NET runtime, with Gen0, Gen1, Gen2 and the Large Object Heap
 * in place of Young and Old.
 */
package com.renvalor.diamondgc.ui;

/**
 * Static providers of the HTML help text shown for each graph's "what is this" link. Every method
 * returns markup, not plain text, so a literal less-than sign in the prose has to be written as
 * &lt;. Image paths are relative to the page that embeds the fragment.
 */
public class GcWhatIsThisLinkContent {

	/**
	 * Help for the heap-after-GC graph, built around one example: a 300mb heap cleared down to
	 * 100mb is plotted here as 100mb, while the companion before-GC graph plots 300mb for the same
	 * event. The closing tip is wrapped whole in strong, and its closing tag is appended on its
	 * own at the very end, so that final append must stay paired with the opening one.
	 */
	public static String javaHeapAfterGC() {
		// The builder is a local created per call, so two concurrent calls each fill their own
		// buffer and return separate strings.
		StringBuilder graphContentBuilder = new StringBuilder();
		// Fragments are concatenated with no separator, so each one carries its own leading or
		// trailing space; dropping that space fuses the last word of one fragment with the first
		// word of the next.
		graphContentBuilder.append("To service new incoming requests, ")
				.append("your application will create lot of new objects. ")
				.append("Once request has been serviced, newly created objects ")
				.append("is of no use (they are called 'garbage'). A GC event removes this garbage from the heap.")
				.append(" <br/><br/>").append("Say suppose your heap size was 300mb. GC event ran, ")
				.append("cleared garbage and got the heap size to 100mb. Then in this ")
				.append("'heap usage (after GC)' graph, we have plotted 100mb ")
				.append("(i.e. heap size after GC event ran). ")
				.append("In the 'heap usage (before GC)' graph, we have plotted 300mb ")
				.append("(i.e. heap size before GC even ran). ").append("X-axis indicates the time at which GC event ran.")
				.append(" <br/><br/><strong>").append("Tip: You can zoom to see particular area of the graph.")
				.append("</strong>");
		return graphContentBuilder.toString();
	}

	/**
	 * Metaspace help opens with an image at a fixed inline width of 570 pixels, then plots three
	 * series for one event: 100mb allocated, 75mb before GC and 25mb after GC, the last being what
	 * remains once 50mb of the 75mb is cleared.
	 */
	public static String javaMetaSpace() {
		StringBuilder graphContent = new StringBuilder();
		graphContent.append(
				"<img src='assets/gc-easy-img/metaspace-info.png' class='img-responsive' style='width: 570px;' /><br/><br/> ")
				.append("Heap has multiple regions. Metaspace is one of them, where metadata information required to run the application are stored (like class definitions, method definitions...). When Full GC event runs, it removes unnecessary data from metaspace.")
				.append("<br/><br/>")
				.append("Say suppose JVM has allocated 100mb size for your metaspace. But your application has only 75mb of objects in metaspace. Now GC event ran, ")
				.append("cleared garbage and got the metaspace's size to 25mb. ")
				.append("Then in this 'Metaspace' graph, we have plotted 100mb (as 'allocated space'), 75mb (as 'before GC'), 25mb (as 'after GC').")
				.append(" X-axis indicates the time at which GC event ran.").append("<br/><br/>")
				.append("<strong>Tip: You can click on legends in this graph to highlight and see a particular trend line.</strong>");

		return graphContent.toString();
	}

	/**
	 * Mirrors javaHeapAfterGC with the two graphs swapped in the example: the same 300mb-to-100mb
	 * event is plotted here as 300mb, and the after-GC graph is named as showing 100mb. The intro
	 * paragraph is duplicated text rather than a shared call, so an edit to it has to be made in
	 * both methods.
	 */
	public static String javaHeapBeforeGC() {
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("To service new incoming requests, ")
				.append("your application will create lot of new objects. ")
				.append("Once request has been serviced, newly created objects ")
				.append("is of no use (they are called 'garbage'). A GC event removes this garbage from the heap.")
				.append(" <br/><br/>").append("Say suppose your heap size was 300mb. GC event ran, ")
				.append("cleared garbage and got the heap size to 100mb. Then in this ")
				.append("'heap usage (before GC)' graph, we have plotted 300mb ")
				.append("(i.e. heap size before GC event ran). ").append("In the 'heap usage (after GC)' graph, we have plotted 100mb ")
				.append("(i.e. heap size after GC even ran). ").append("X-axis indicates the time at which GC event ran.")
				.append(" <br/><br/><strong>").append("Tip: You can zoom to see particular area of the graph.")
				.append("</strong>");
		return graphContentBuilder.toString();
	}

	/**
	 * Covers the whole GC event duration, pausing phases plus concurrent phases; unlike the heap
	 * graphs it has no worked example and no X-axis sentence, going straight from the phase
	 * description to the zoom tip.
	 */
	public static String gcDuration() {
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("One single GC event has multiple phases. ")
				.append("Certain phases (like concurrent mark, concurrent sweep, ...) ")
				.append("runs concurrently along with application threads. They don't pause the application. ")
				.append("But certain phases (like initial mark, remark, cleanup), pauses entire application. ")
				.append("'GC Duration' graph indicates the time taken by entire GC event")
				.append(" (which includes all phases i.e. pausing phases + concurrent phases).")
				.append(" <br/><br/><strong>").append("Tip: You can zoom to see particular area of the graph.")
				.append("</strong>");
		return graphContentBuilder.toString();
	}

	/**
	 * Reclaimed bytes is the heap size before one event minus the size after it. With the text's
	 * numbers, 300mb before and 100mb after give 200mb, and that one value per event is what the
	 * graph plots against event time.
	 */
	public static String gcReclaimedBytes() {
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("To service new incoming requests, ")
				.append("your application will create lot of new objects. ")
				.append("Once request has been serviced, newly created objects ")
				.append("is of no use (they are called 'garbage'). A GC event removes this garbage from the heap.")
				.append(" <br/><br/>").append("Say suppose your heap size was 300mb. GC event ran, ")
				.append("cleared garbage and got the heap size to 100mb. Then reclaimed bytes is 200mb ")
				.append("(i.e. 300mb - 100mb) for this GC event. ")
				.append("This is what we have plotted in this 'Reclaimed Bytes' graph.").append(" ")
				.append("X-axis indicates the time at which GC event ran.")
				.append(" <br/><br/><strong>").append("Tip: You can zoom to see particular area of the graph.")
				.append("</strong>");
		return graphContentBuilder.toString();
	}

	/**
	 * Pause-only counterpart of gcDuration: the intro repeats the phase description, but the
	 * closing sentence limits the graph to the pausing phases. This fragment has no tags, no
	 * paragraph breaks and no tip, making it the only method here whose output is plain prose.
	 */
	public static String javaPauseGcDuration() {
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("One single GC event has multiple phases. ")
				.append("Certain phases (like concurrent mark, concurrent sweep, ...) run concurrently along with application threads. ")
				.append("They don't pause the application. ")
				.append("But certain phases (like initial mark, remark, cleanup) pause the entire application. ")
				.append("The 'Pause GC Duration' graph indicates the time taken only by the pausing phases.");
		return graphContentBuilder.toString();
	}

	/**
	 * Young Gen help uses the same layout as javaOldGen and javaMetaSpace: image, region
	 * description, a 100mb allocated / 75mb before / 25mb after example, and a legend tip. Here
	 * the image append ends its line with the dot and the next append starts bare; the chain is
	 * the same call sequence either way.
	 */
	public static String javaYoungGen() {
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("<img src='assets/gc-easy-img/young-gen-info.png' class='img-responsive' style='width: 570px;' />").
				append("<br/><br/>")
				.append("Heap has multiple regions. Young is one of them, where newly created objects are placed. ")
				.append("When GC event runs, it removes unreferenced objects (i.e. garbage) from Young. ")
				.append("<br/><br/>")
				.append("Say suppose JVM has allocated 100mb size for your Young region. But your application has created only 75mb of objects in Young. Now GC event ran, ")
				.append("cleared garbage and got the Young Gen's size to 25mb. ")
				.append("Then in this 'Young Gen' graph, we have plotted 100mb (as 'allocated space'), 75mb (as 'before GC'), 25mb (as 'after GC'). ")
				.append("X-axis indicates the time at which GC event ran.")
				.append("<br/><br/><strong>")
				.append("Tip: You can click on legends in this graph to highlight and see a particular trend line.")
				.append("</strong>");
		return graphContentBuilder.toString();
	}

	/**
	 * Same three-series example as javaYoungGen, but the text ties clearing of Old to a Full GC
	 * event. Only the image file name differs, so each generation keeps its own picture under the
	 * same assets folder.
	 */
	public static String javaOldGen() {
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("<img src='assets/gc-easy-img/old-gen-info.png' class='img-responsive' style='width: 570px;' />").
				append("<br/><br/>")
				.append("Heap has multiple regions. Old is one of them, where long living objects (like cache, connection pool...) are placed. ")
				.append("When Full GC event runs, it removes unreferenced objects (i.e. garbage) from Old. ")
				.append("<br/><br/>")
				.append("Say suppose JVM has allocated 100mb size for your Old region. But your application has only 75mb of objects in Old. Now GC event ran, ")
				.append("cleared garbage and got the Old Gen's size to 25mb. ")
				.append("Then in this 'Old Gen' graph, we have plotted 100mb (as 'allocated space'), 75mb (as 'before GC'), 25mb (as 'after GC'). ")
				.append("X-axis indicates the time at which GC event ran.")
				.append("<br/><br/><strong>")
				.append("Tip: You can click on legends in this graph to highlight and see a particular trend line.")
				.append("</strong>");
		return graphContentBuilder.toString();
	}
	
	/**
	 * Explains two lines drawn in one graph: the size of objects allocated and the size promoted
	 * from Young Gen to Old Gen. The generation labels are appended as standalone fragments
	 * between the surrounding words, so renaming a label means editing every such append rather
	 * than one constant.
	 */
	public static String allocationPromotion(){
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("To service new incoming requests, ").append("your application will create a lot of new objects. ")
				.append("'Allocation object size' line in the graph tells you the amount of objects created by the application at a given point in time.")
				.append("<br/><br/>")
				.append("Objects which have survived n number of ")
					.append("Young Gen")
					.append(" GCs, will be promoted from ")
					.append("Young Gen")
					.append(" generation to the ").append("Old Gen").append(" generation (where 'n' depends on your GC settings). ")
				.append("'Promoted (")
					.append("Young Gen")
					.append(" -> Old) objects size' line tells you the amount of objects that are promoted ")
					.append("from the ").append("Young Gen").append(" generation to the ").append("Old Gen").append(" generation.")
				.append("<br/><br/><strong>")
				.append("Tip: You can click on legends in this graph to highlight and see a particular trend line. "
						+ "You can also zoom and pan a specific area of the graph to see more details.")
				.append("</strong>");
		return graphContentBuilder.toString();
	}

	/**
	 * .NET counterpart of gcDuration, in three paragraphs: Gen2 background collection with brief
	 * pausing phases, Gen0 and Gen1 collected entirely stop-the-world, then what the graph
	 * measures. Here strong closes right after the word Tip, so only that label is bold and the
	 * rest of the tip is normal text, unlike the Java methods where the whole tip is bold.
	 */
	public static String dotnetGcDuration() {
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("In .NET, a single GC event can involve multiple phases. ")
				.append("For <b>Gen2 (Full GC)</b> collections, Background GC runs the bulk of the work concurrently alongside your application threads. ")
				.append("These phases do not pause your application. However, brief phases such as the initial thread suspension and the final re-mark require all application threads to be paused.")
				.append("<br/><br/>")
				.append("For <b>Gen0 and Gen1</b> (ephemeral) collections, the entire collection is a stop-the-world pause, though these are typically very short-lived.")
				.append("<br/><br/>")
				.append("The <b>'GC Duration'</b> graph shows the total elapsed time for the entire GC event from start to finish, including both concurrent phases and stop-the-world pause phases. ")
				.append("The X-axis indicates the time at which the GC event ran.")
				.append("<br/><br/><strong>")
				.append("Tip:</strong> You can zoom to see a particular area of the graph.");
		return graphContentBuilder.toString();
	}

	/**
	 * Describes, per generation, which phases suspend threads and states that the graph counts
	 * only suspended time. It adds a sentence on latency impact that dotnetGcDuration does not
	 * have; the tip markup follows the same bold-label-only pattern.
	 */
	public static String dotnetPauseGcDuration() {
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("In .NET, certain GC phases require all managed application threads to be suspended; this is called a stop-the-world (STW) pause. ")
				.append("During these pauses, your application is unresponsive and cannot service requests.")
				.append("<br/><br/>")
				.append("For <strong>Gen2 Background GC</strong>, STW pauses are kept minimal; only the initial thread suspension and final re-mark phases pause the application, ")
				.append("while the bulk of the collection runs concurrently. ")
				.append("For <strong>Gen0 and Gen1</strong> collections, the entire collection is a stop-the-world pause, though these are typically very brief.")
				.append("<br/><br/>")
				.append("The <strong>'Pause GC Duration'</strong> graph shows only the time during which application threads were actually suspended. ")
				.append("High or frequent pause durations can directly impact your application's latency and response times. ")
				.append("The X-axis indicates the time at which the GC event ran.")
				.append("<br/><br/><strong>")
				.append("Tip:</strong> You can zoom to see a particular area of the graph.");
		return graphContentBuilder.toString();
	}

	public static String dotnetReclaimedBytes() {
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("To service new incoming requests, ").append("your application creates many new objects. ")
				.append("Once a request has been serviced, those objects are no longer needed; they are called 'garbage'. ")
				.append("A GC event removes this garbage from the managed heap.")
				.append("<br/><br/>")
				.append("Say your heap size was 300 MB before a GC event ran. After the GC event cleared garbage, the heap came down to 100 MB. ")
				.append("The reclaimed bytes for that event are 200 MB (i.e. 300 MB \u2013 100 MB). ")
				.append("This is what is plotted in the <strong>'Reclaimed Bytes'</strong> graph. ")
				.append("The X-axis indicates the time at which the GC event ran.")
				.append("<br/><br/><strong>")
				.append("Tip: </strong>You can zoom to see a particular area of the graph.");
		return graphContentBuilder.toString();
	}

	/**
	 * The 85 KB limit uses the entity form of less-than. The image here sits after the generation
	 * description and before the worked example, whereas the Java generation methods open with
	 * their image. The example treats Gen0 and Gen1 as one pool: 100 MB allocated, 75 MB before GC
	 * and 25 MB after, plotted as three series.
	 */
	public static String dotnetGen0Gen1() {
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("The .NET managed heap divides objects by age into <strong>generations</strong>. ")
				.append("<strong>Gen0</strong> is where all newly allocated small objects (&lt; 85 KB) are placed first. ")
				.append("It is collected most frequently. ")
				.append("<strong>Gen1</strong> acts as a buffer between the short-lived Gen0 and the long-lived Gen2 objects that survive a Gen0 GC are promoted here.")
				.append("<br/><br/>")
				.append("Together, Gen0 and Gen1 are called the <strong>ephemeral generations</strong>. ")
				.append("They hold recently created or recently promoted objects and are collected together as a pair.")
				.append("<br/><br/>")
				.append("<img src='assets/gc-easy-img/dot-net-gen0-gen1.png' class='img-responsive' style='width: 570px;' />")
				.append("<br/><br/>")
				.append("Say the .NET runtime has allocated 100 MB for the ephemeral generations (Gen0 + Gen1). ")
				.append("Your application has created 75 MB of objects. ")
				.append("A GC event ran, cleared garbage, and reduced the used size to 25 MB. ")
				.append("In this <strong>'Gen0 + Gen1'</strong> graph, we plot 100 MB (as 'allocated space'), 75 MB (as 'before GC'), ")
				.append("and 25 MB (as 'after GC'). ")
				.append("The X-axis indicates the time at which the GC event ran.")
				.append("<br/><br/><strong>")
				.append("Tip: </strong>You can click on legends in this graph to highlight and see a particular trend line.");
		return graphContentBuilder.toString();
	}

	public static String dotnetGen2() {
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("The .NET managed heap divides objects by age into <strong>generations</strong>. ")
				.append("<strong>Gen2</strong> holds long-lived objects that survived at least one Gen1 GC collection and were promoted here. ")
				.append("Gen2 also includes the <strong>Large Object Heap (LOH)</strong>, where objects \u2265 85 KB are allocated directly, regardless of age.")
				.append("<br/><br/>")
				.append("Gen2 is collected during a <strong>Full GC</strong>, which is the most resource-intensive type of collection. ")
				.append("In .NET, a Full GC can run as a <strong>Background GC</strong> where most of the collection work happens concurrently with your application threads, keeping pause times low, ")
				.append("or as a <strong>Blocking GC</strong>, where all threads are paused for the full duration. ")
				.append("A steadily growing Gen2 size is a warning sign of a potential memory leak or excessive object promotion.")
				.append("<br/><br/>")
				.append("<img src='assets/gc-easy-img/dot-net-gen2.png' class='img-responsive' style='width: 570px;' />")
				.append("<br/><br/>")
				.append("Say the .NET runtime has allocated 100 MB for Gen2. ")
				.append("Your application has 75 MB of objects in Gen2. ")
				.append("A Full GC ran, cleared garbage, and reduced Gen2 to 25 MB. ")
				.append("In this <strong>'Gen2'</strong> graph, we plot 100 MB (as 'allocated space'), 75 MB (as 'before GC'), ")
				.append("and 25 MB (as 'after GC'). ")
				.append("The X-axis indicates the time at which the GC event ran.")
				.append("<br/><br/><strong>")
				.append("Tip: </strong>You can click on legends in this graph to highlight and see a particular trend line.");
		return graphContentBuilder.toString();
	}

	/**
	 * Combines both size thresholds in one fragment: objects under 85 KB go to Gen0, and objects
	 * at or above it go to the LOH. Promotion is traced in two steps, Gen0 survivors to Gen1 and
	 * Gen1 survivors to Gen2, and the promoted line covers the move from both ephemeral
	 * generations into Gen2. Nothing is appended after the tip text, so the fragment ends in plain
	 * text after the closing strong.
	 */
	public static String dotnetAllocationPromotion() {
		StringBuilder graphContentBuilder = new StringBuilder();
		graphContentBuilder.append("To service new incoming requests, your application continuously creates new objects. ")
				.append("In .NET, newly allocated small objects (&lt; 85 KB) are placed in <strong>Gen0</strong>, ")
				.append("while large objects (\u2265 85 KB) go directly to the <strong>Large Object Heap (LOH)</strong>. ")
				.append("The <strong>'Allocation object size'</strong> line in this graph shows the total size of objects being allocated at a given point in time.")
				.append("<br/><br/>")
				.append("When a Gen0 GC runs, objects that are still referenced (still alive) are <strong>promoted to Gen1</strong>. ")
				.append("Objects that then survive a Gen1 GC are <strong>promoted to Gen2</strong>, where they reside until a Full GC reclaims them. ")
				.append("The <strong>'Promoted objects size'</strong> line shows the number of objects being promoted from the ephemeral generations (Gen0 + Gen1) into Gen2.")
				.append("<br/><br/>")
				.append("A high or steadily increasing promotion rate is a strong indicator of memory pressure, which means more objects are escaping the short-lived generations ")
				.append("and landing in Gen2, which can lead to more frequent and expensive Full GC events.")
				.append("<br/><br/><strong>")
				.append("Tip: </strong>You can click on legends in this graph to highlight and see a particular trend line. ")
				.append("You can also zoom and pan a specific area of the graph to see more details.");
		return graphContentBuilder.toString();
	}
}
