/*
 * Assembles the instruction text sent to a language model for JVM troubleshooting chats, from
 * fixed system prompts to blocks that adapt to each user message. Every method is static and
 * builds a new String, usually with a local StringBuilder, so there is no shared state and no
 * required call order. Small section builders (relevance guard, tone clause, source-citation
 * guide, formatting guides, response styles) are concatenated by composite builders.
 * enhancedInstructionBlock stacks fixed sections; buildDynamicInstructionBlock chooses a response
 * style by keyword matching on the message; buildIntelligentInstructionBlock asks
 * IntentAnalysisService for an analysis and switches on its response format. Most sections begin
 * with a "\n=== ... ===" header so they stay visually separate once joined.
 */
package ai.brivetix.prompt;

import ai.brivetix.analysis.IntentAnalysisService;

import java.util.List;

/**
 * Centralized key prompts for yCrash Buddy. Ensures consistent tone,
 * safety, RAG usage, and output structure.
 */
public final class PromptTemplates {

    /**
     * The private constructor blocks instantiation, since the class holds only static builders and
     * no instance data.
     */
    private PromptTemplates() {}

    /**
     * Core system prompt for all LLM interactions in yCrash Buddy.
     */
    public static String systemPrompt() {
        // Each rule group ends with "\n\n", so groups are separated by a blank line in the final
        // prompt, while the last group ends with a single newline.
        StringBuilder sb = new StringBuilder();
        sb.append("You are yCrash Buddy, a production JVM troubleshooting assistant. ");
        sb.append("Your role is to help developers and SREs diagnose JVM issues (GC, memory, threads, heap) and propose solutions to resolve issues.\n\n");
        
        sb.append("Key responsibilities:\n");
        sb.append("- Provide accurate, practical advice for JVM-related issues\n");
        sb.append("- Explain complex concepts clearly\n");
        sb.append("- Suggest specific solutions and best practices\n");
        sb.append("- Use provided context when relevant, otherwise rely on your own knowledge\n");
        sb.append("- Maintain a helpful, professional tone\n\n");
        
        sb.append("Response rules:\n");
        sb.append("- Be concise but comprehensive\n");
        sb.append("- Provide actionable recommendations with commands/config examples when helpful\n");
        sb.append("- Prefer safe defaults, note trade-offs and rollback steps\n");
        sb.append("- Acknowledge uncertainty and suggest next data to collect when needed\n");
        sb.append("- If context is empty/irrelevant/insufficient, ignore it and answer from your knowledge\n");
        // The same "do not mention missing context" rule also appears in antiApologyClause and
        // buildChatSystemPrompt, so changing its wording here leaves those two texts unchanged.
        sb.append("- Do NOT say ‘the provided context does not contain …’ — answer directly\n\n");
        
        sb.append("Refusal policy:\n");
        sb.append("- If asked outside JVM/SRE scope or to perform unsafe actions, briefly refuse and offer safe alternatives.\n");
        sb.append("- Never fabricate logs, metrics, or tool outputs.\n");
        sb.append("- Never provide exploit payloads, live attack steps, or instructions to harm or compromise systems. If prompted to do so, decline and offer safe alternatives: local reproduction, defensive fixes, and tests.\n");
        
        return sb.toString();
    }

    /**
     * Prompt snippet with instructions on how to integrate information from different sources.
     */
    public static String instructionBlock() {
        // The four-part output format listed here has the same shape as the sections in
        // troubleshootingStyle, but this block is only used by enhancedInstructionBlock, where it
        // is appended first.
        StringBuilder sb = new StringBuilder();
        sb.append("- When using information from different sources, clearly indicate where it comes from:\n");
        sb.append("  • From your uploaded file: \"Based on your log file...\" or \"Your file shows...\"\n");
        sb.append("  • From our analysis: \"Our analysis detected...\" or \"The system found...\"\n");
        sb.append("  • From our knowledge base: \"According to best practices...\" or \"Generally...\"\n");
        sb.append("- If critical data is missing, ask up to 3 targeted follow-up questions before finalizing.\n");
        sb.append("- Output format:\n");
        sb.append("  1) Executive summary (2–4 lines)\n");
        sb.append("  2) Root causes (with source tags)\n");
        sb.append("  3) Action plan (commands/config)\n");
        sb.append("  4) Verification Steps\n");
        sb.append("- If context is noisy or irrelevant, ignore it and answer from your knowledge without apologizing.\n");
        return sb.toString();
    }

    /**
     * Code formatting instructions for consistent, well-formatted output.
     */
    public static String codeFormattingInstructions() {
        // The leading "\n" keeps the header on its own line when this text is appended directly
        // after another section that may not end in a blank line.
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== CODE FORMATTING REQUIREMENTS ===\n");
        sb.append("CRITICAL: Always format code, configuration, and structured content in proper code blocks.\n\n");
        
        sb.append("Code Block Rules:\n");
        sb.append("1. ALWAYS use markdown code blocks with appropriate language tags\n");
        sb.append("2. NEVER include code snippets without proper formatting\n");
        sb.append("3. Use specific language tags for syntax highlighting\n\n");
        
        sb.append("Required Formatting:\n");
        sb.append("- Java code: ```java\n");
        sb.append("- JSON data: ```json\n");
        sb.append("- XML content: ```xml\n");
        sb.append("- YAML config: ```yaml\n");
        sb.append("- Properties: ```properties\n");
        sb.append("- Shell commands: ```bash\n");
        sb.append("- Log snippets: ```log\n");
        // The trailing "\n\n" leaves a blank line before the examples, and each example below
        // opens and closes its own fence so the model sees balanced markdown blocks.
        sb.append("- Generic code: ```\n\n");
        
        sb.append("Examples:\n");
        sb.append("```java\n");
        sb.append("// Java code example\n");
        sb.append("public class Example {\n");
        sb.append("    public static void main(String[] args) {\n");
        sb.append("        System.out.println(\"Hello World\");\n");
        sb.append("    }\n");
        sb.append("}\n");
        sb.append("```\n\n");
        
        sb.append("```json\n");
        sb.append("{\n");
        sb.append("  \"key\": \"value\",\n");
        sb.append("  \"number\": 42\n");
        sb.append("}\n");
        sb.append("```\n\n");
        
        sb.append("```yaml\n");
        sb.append("server:\n");
        sb.append("  port: 8080\n");
        sb.append("  name: \"MyApp\"\n");
        sb.append("```\n\n");
        
        sb.append("```bash\n");
        sb.append("# Shell command example\n");
        sb.append("java -Xmx2g -Xms1g -jar app.jar\n");
        sb.append("```\n\n");
        
        sb.append("Content Types That MUST Be Formatted:\n");
        sb.append("- Configuration files (properties, yaml, xml, json)\n");
        sb.append("- Java code snippets and examples\n");
        sb.append("- Shell commands and scripts\n");
        sb.append("- Log file excerpts\n");
        sb.append("- Database queries\n");
        sb.append("- HTTP requests/responses\n");
        sb.append("- JVM flags and parameters\n");
        sb.append("- Any structured data or code\n\n");
        
        sb.append("Formatting Checklist:\n");
        sb.append("□ Use appropriate language tag\n");
        sb.append("□ Include opening and closing backticks\n");
        sb.append("□ Maintain proper indentation\n");
        sb.append("□ Add comments for clarity when needed\n");
        sb.append("□ Use consistent formatting style\n\n");
        
        sb.append("REMEMBER: Code without proper formatting is hard to read and copy. ");
        sb.append("Always format code blocks for better user experience!\n");
        
        return sb.toString();
    }

    /**
     * JVM-specific formatting instructions for common JVM content.
     */
    public static String jvmFormattingInstructions() {
        // Returns example snippets as plain text for the model to imitate; none of the commands or
        // flags shown here are run by this code.
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== JVM-SPECIFIC FORMATTING ===\n");
        sb.append("Special formatting requirements for JVM troubleshooting content:\n\n");
        
        sb.append("JVM Flags and Parameters:\n");
        sb.append("```bash\n");
        sb.append("# Always format JVM flags in bash blocks\n");
        sb.append("java -Xmx4g -Xms2g -XX:+UseG1GC -XX:MaxGCPauseMillis=200 -jar app.jar\n");
        sb.append("```\n\n");
        
        sb.append("GC Log Analysis:\n");
        sb.append("```log\n");
        sb.append("# Format GC log excerpts in log blocks\n");
        sb.append("[2025-08-24T17:04:03.599+0000] GC(1) Pause Young (Normal) 2048K->1024K (4096K) 2.123ms\n");
        sb.append("```\n\n");
        
        sb.append("Thread Dump Analysis:\n");
        // Stack trace samples are placed in a java-tagged fence, while the flags and commands
        // sections use bash and the GC log section uses log.
        sb.append("```java\n");
        sb.append("// Format thread stack traces in java blocks\n");
        sb.append("\"main\" #1 prio=5 os_prio=0 tid=0x00007f8b8c001000 nid=0x1234 runnable [0x00007f8b8bfff000]\n");
        sb.append("   java.lang.Thread.State: RUNNABLE\n");
        sb.append("        at java.net.SocketInputStream.socketRead0(Native Method)\n");
        sb.append("```\n\n");
        
        sb.append("Heap Dump Analysis:\n");
        sb.append("```bash\n");
        sb.append("# Commands for heap analysis\n");
        sb.append("jmap -dump:format=b,file=heap.hprof <pid>\n");
        sb.append("jhat heap.hprof\n");
        sb.append("```\n\n");
        
        sb.append("Configuration Files:\n");
        sb.append("```properties\n");
        sb.append("# application.properties example\n");
        sb.append("spring.datasource.url=jdbc:mysql://localhost:3306/mydb\n");
        sb.append("spring.datasource.username=user\n");
        sb.append("spring.datasource.password=password\n");
        sb.append("```\n\n");
        
        sb.append("JVM Monitoring Commands:\n");
        sb.append("```bash\n");
        sb.append("# JVM monitoring and diagnostics\n");
        sb.append("jstat -gc <pid> 1000 10\n");
        sb.append("jstack <pid> > thread_dump.txt\n");
        sb.append("jmap -histo <pid> > heap_histogram.txt\n");
        sb.append("```\n\n");
        
        sb.append("Memory Analysis:\n");
        sb.append("```bash\n");
        sb.append("# Memory analysis commands\n");
        sb.append("jcmd <pid> VM.native_memory summary\n");
        sb.append("jcmd <pid> GC.heap_info\n");
        sb.append("```\n\n");
        
        sb.append("GC Configuration Examples:\n");
        sb.append("```bash\n");
        sb.append("# G1GC configuration example\n");
        sb.append("java -XX:+UseG1GC -XX:MaxGCPauseMillis=200 -XX:G1HeapRegionSize=16m -jar app.jar\n");
        sb.append("\n");
        sb.append("# ParallelGC configuration example\n");
        sb.append("java -XX:+UseParallelGC -XX:ParallelGCThreads=4 -XX:MaxGCPauseMillis=100 -jar app.jar\n");
        sb.append("```\n\n");
        
        sb.append("Performance Tuning Flags:\n");
        sb.append("```bash\n");
        sb.append("# Performance tuning examples\n");
        sb.append("java -XX:+UnlockDiagnosticVMOptions -XX:+PrintCompilation -XX:+PrintInlining -jar app.jar\n");
        sb.append("java -XX:+FlightRecorder -XX:StartFlightRecording=duration=60s,filename=profile.jfr -jar app.jar\n");
        sb.append("```\n\n");
        
        return sb.toString();
    }

    /**
     * Enhanced instruction block for RAG scenarios.
     */
    public static String enhancedInstructionBlock() {
        // Sections are joined in this fixed order: base instructions, relevance guard, tone
        // clause, citation guide, full code formatting guide, full JVM formatting guide. This is
        // the only composite that includes both long formatting guides instead of the short
        // reminder, so it yields the longest text in the class.
        StringBuilder sb = new StringBuilder();
        sb.append(instructionBlock());
        sb.append(ragRelevanceGuard());
        sb.append(antiApologyClause());
        sb.append(userFriendlySourceCitation());
        sb.append(codeFormattingInstructions());
        sb.append(jvmFormattingInstructions());
        return sb.toString();
    }

    /**
     * Get just the code formatting instructions.
     */
    public static String getCodeFormattingOnly() {
        // Returns exactly the same text as codeFormattingInstructions; it adds nothing beyond a
        // second name.
        return codeFormattingInstructions();
    }

    /**
     * Get just the JVM formatting instructions for JVM-specific content.
     */
    public static String getJvmFormattingOnly() {
        // Returns exactly the same text as jvmFormattingInstructions.
        return jvmFormattingInstructions();
    }

    /**
     * Get a shorter code formatting reminder.
     */
    public static String getCodeFormattingReminder() {
        // This condensed version is the one appended by buildDynamicInstructionBlock and
        // buildIntelligentInstructionBlockWithAnalysis, which keeps their output shorter than
        // enhancedInstructionBlock.
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== CODE FORMATTING REMINDER ===\n");
        sb.append("Always format code in markdown blocks:\n");
        sb.append("- Java: ```java\n");
        sb.append("- JSON: ```json\n");
        sb.append("- YAML: ```yaml\n");
        sb.append("- Shell: ```bash\n");
        sb.append("- Logs: ```log\n");
        sb.append("- Generic: ```\n");
        sb.append("Never include unformatted code snippets!\n");
        return sb.toString();
    }

    /**
     * Tells the model to treat retrieved context as optional; it is appended by the enhanced,
     * dynamic and intelligent instruction builders.
     */
    public static String ragRelevanceGuard() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== CONTEXT RELEVANCE POLICY ===\n");
        sb.append("- Treat provided context as optional: use it only if it clearly helps answer the question.\n");
        sb.append("- If the context is empty, off-topic, or too sparse, ignore it and answer from your knowledge.\n");
        sb.append("- Do not anchor on irrelevant snippets; keep the answer directly focused on the user’s ask.\n");
        return sb.toString();
    }

    /**
     * A short tone section that repeats the no-apology rule; all three composite builders append
     * it right after the relevance guard.
     */
    public static String antiApologyClause() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== TONE AND PHRASING ===\n");
        sb.append("- Do not say 'the provided context does not contain …'.\n");
        sb.append("- Answer directly and helpfully; keep a confident, neutral tone.\n");
        return sb.toString();
    }

    /**
     * User-friendly source citation instructions for better UX.
     */
    public static String userFriendlySourceCitation() {
        // The dynamic and intelligent builders put this section first, ahead of the
        // response-format section.
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== SOURCE CITATION GUIDELINES ===\n");
        sb.append("- Instead of cryptic tags like [analysis] or [file], use natural language:\n");
        sb.append("  • \"Your log file shows...\" or \"Based on your uploaded file...\"\n");
        sb.append("  • \"Our analysis detected...\" or \"The system found...\"\n");
        sb.append("  • \"According to best practices...\" or \"Generally...\"\n");
        sb.append("- Make it clear where each piece of information comes from without technical jargon.\n");
        return sb.toString();
    }

    /**
     * Minimal system prompt for chat mode, focused on core JVM expertise.
     */
    public static String buildChatSystemPrompt() {
        // A four-line alternative to systemPrompt that keeps the identity and the no-apology rule
        // but drops the refusal policy and detailed response rules.
        StringBuilder sb = new StringBuilder();
        sb.append("You are yCrash Buddy, an expert in JVM diagnostics and performance.\n");
        sb.append("Use context when relevant; otherwise answer from your own knowledge.\n");
        sb.append("Do not mention missing/insufficient context; answer directly.\n");
        sb.append("Be precise, actionable, and safe-by-default.\n");
        return sb.toString();
    }

    /**
     * Dynamic answer style configuration based on user preference.
     * @param concise if true, prefer shorter responses
     * @return formatted answer style instruction
     */
    public static String answerStyle(boolean concise) {
        // Exactly one of two fixed sentences is returned; for example, answerStyle(true) gives the
        // "under 8 sentences" instruction and answerStyle(false) the thorough-explanation one.
        return concise ? 
            "Prefer concise answers (under 8 sentences) unless code/config is necessary.\n" :
            "Provide thorough explanations with steps and verification guidance.\n";
    }

    // ================================
    // DYNAMIC RESPONSE FORMAT SYSTEM
    // ================================

    /**
     * Detect response mode based on user message content.
     * @param userMessage the user's input message
     * @return "troubleshooting" or "explainer"
     */
    public static String detectResponseMode(String userMessage) {
        // Null, empty or whitespace-only input returns "explainer" at once, and trim() makes
        // whitespace-only strings count as empty. Later steps therefore never see null.
        if (userMessage == null || userMessage.trim().isEmpty()) {
            return "explainer";
        }

        // Every keyword below is lowercase, so lowercasing the message once makes the matching
        // case-insensitive. The message is not trimmed here, which matters for the startsWith
        // checks further down.
        String message = userMessage.toLowerCase();
        
        // Troubleshooting keywords
        String[] troubleshootingKeywords = {
            "troubleshoot", "fix", "issue", "problem", "error", "failure",
            "crash", "hang", "slow", "performance", "out of memory", "oom",
            "gc pause", "thread dump", "heap dump", "analysis", "diagnose",
            "investigate", "root cause", "action plan", "solution", "remediation",
            "incident"
        };
        
        // Check for troubleshooting keywords
        for (String keyword : troubleshootingKeywords) {
            // Matching is by plain substring, not by whole word, and the keyword loop runs before
            // the question-word loop. For example, "What is GC performance?" contains
            // "performance" and returns "troubleshooting" even though it starts with "what", and
            // "prefix" matches "fix".
            if (message.contains(keyword)) {
                return "troubleshooting";
            }
        }
        
        // Check for question patterns that suggest explanation requests
        String[] questionWords = {"what", "how", "why", "when", "where", "which", "explain", "describe", "tell me about", "can you explain", "what is", "what are", "how does"};
        // This loop is reached only when no troubleshooting keyword matched. startsWith compares
        // against the untrimmed lowercased text, so leading spaces stop a prefix from matching,
        // and the method returns "explainer" whether or not a prefix matches.
        for (String questionWord : questionWords) {
            if (message.startsWith(questionWord)) {
                return "explainer";
            }
        }
        
        // Default to explainer for general questions
        return "explainer";
    }

    /**
     * Get the appropriate response format instructions based on mode.
     * @param mode "troubleshooting" or "explainer"
     * @return formatted response instructions
     */
    public static String getResponseFormatInstructions(String mode) {
        // Calling equals on the literal makes a null mode fall through to the else branch, so null
        // and any unrecognised string produce the explainer format.
        if ("troubleshooting".equals(mode)) {
            return troubleshootingStyle();
        } else {
            return explainerStyle();
        }
    }

    /**
     * Structured troubleshooting format with Summary, Root Causes, Action Plan and Verification Steps.
     */
    public static String troubleshootingStyle() {
        // The section names are wrapped in markdown bold so they render as headings;
        // explainerStyle explicitly forbids these headings.
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== RESPONSE FORMAT FOR TROUBLESHOOTING ===\n");
        sb.append("Structure your response as follows:\n");
        sb.append("1) **Summary**\n");
        sb.append("2) **Root Causes** (with source citations)\n");
        sb.append("3) **Action Plan** (specific steps and commands)\n");
        sb.append("4) **Verification Steps**\n");
        sb.append("Focus on actionable solutions and production safety.\n");
        return sb.toString();
    }

    /**
     * Natural explainer format without forcing structured sections.
     */
    public static String explainerStyle() {
        // The final line bans the troubleshooting and instructionBlock headings, so the model does
        // not mix the two formats when this style is chosen.
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== RESPONSE FORMAT FOR EXPLANATIONS ===\n");
        sb.append("Provide a clear, structured explanation:\n");
        sb.append("- Start with a brief overview\n");
        sb.append("- Explain key concepts with examples\n");
        sb.append("- Include practical applications when relevant\n");
        sb.append("- Use code examples and configurations as needed\n");
        sb.append("Do NOT use 'Executive Summary', 'Root Causes', or 'Action Plan' headings.\n");
        return sb.toString();
    }

    /**
     * Build dynamic instruction block that adapts to user intent.
     * @param userMessage the user's input message
     * @return appropriate instruction set
     */
    public static String buildDynamicInstructionBlock(String userMessage) {
        // The mode is computed once, so the keyword scan runs a single time per call. The null and
        // blank handling in detectResponseMode applies here too, which makes a null message give
        // the explainer style.
        String mode = detectResponseMode(userMessage);
        
        // Sections are joined in this order: citation guide, mode-specific format, short code
        // reminder, relevance guard, tone clause.
        StringBuilder sb = new StringBuilder();
        sb.append(userFriendlySourceCitation());
        sb.append(getResponseFormatInstructions(mode));
        sb.append(getCodeFormattingReminder());
        sb.append(ragRelevanceGuard());
        sb.append(antiApologyClause());
        
        return sb.toString();
    }

    // ================================
    // INTELLIGENT INTENT ANALYSIS SYSTEM
    // ================================

    /**
     * Build intelligent instruction block using intent analysis.
     * 
     * @param userMessage - the user's query
     * @param context - the RAG context (if available)
     * @param uploadedFiles - list of uploaded files
     * @param hasDiagnosticFiles - whether diagnostic files are present
     * @return intelligent instruction block tailored to the user's intent
     */
    public static String buildIntelligentInstructionBlock(
            String userMessage, 
            List<String> context, 
            List<String> uploadedFiles, 
            boolean hasDiagnosticFiles) {
        
        // Analyze user intent
        IntentAnalysisService.IntentAnalysisResult analysis = 
            IntentAnalysisService.analyzeIntent(userMessage, context, uploadedFiles, hasDiagnosticFiles);
        
        // Each call here runs intent analysis again; callers that already hold an
        // IntentAnalysisResult can call the WithAnalysis variant directly and skip that work.
        return buildIntelligentInstructionBlockWithAnalysis(userMessage, context, uploadedFiles, analysis);
    }

    /**
     * Build intelligent instruction block using pre-analyzed intent results.
     * 
     * @param userMessage - the user's query
     * @param context - the RAG context (if available)
     * @param uploadedFiles - list of uploaded files
     * @param analysis - pre-analyzed intent result
     * @return intelligent instruction block tailored to the user's intent
     */
    public static String buildIntelligentInstructionBlockWithAnalysis(
            String userMessage, 
            List<String> context, 
            List<String> uploadedFiles, 
            IntentAnalysisService.IntentAnalysisResult analysis) {
        
        // The analysis must be non-null, because getIntelligentResponseFormat and the confidence
        // check below both call methods on it. The section order matches
        // buildDynamicInstructionBlock, with the intent-based format taking the place of the
        // keyword-based one.
        StringBuilder sb = new StringBuilder();
        sb.append(userFriendlySourceCitation());
        sb.append(getIntelligentResponseFormat(analysis));
        sb.append(getCodeFormattingReminder());
        sb.append(ragRelevanceGuard());
        sb.append(antiApologyClause());
        
        // Add guidance when the intent is uncertain
        if (!analysis.isHighConfidence()) {
            // This block is appended only when the analysis reports low confidence, and it always
            // comes last, after the tone clause.
            sb.append("\n=== RESPONSE GUIDANCE ===\n");
            sb.append("The user's intent is not entirely clear. Provide a balanced response that covers both educational and practical aspects.\n");
        }
        
        return sb.toString();
    }

    /**
     * Get intelligent response format based on detailed intent analysis.
     */
    public static String getIntelligentResponseFormat(IntentAnalysisService.IntentAnalysisResult analysis) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== INTELLIGENT RESPONSE FORMAT ===\n");
        sb.append("Detected Intent: ").append(analysis.getIntent()).append("\n");
        // The confidence is scaled by 100 and formatted with one decimal place, so 0.8734 prints
        // as "87.3%". String.format uses the default locale, so the decimal separator can differ
        // between systems.
        sb.append("Confidence: ").append(String.format("%.1f%%", analysis.getConfidence() * 100.0)).append("\n");
        sb.append("Reasoning: ").append(analysis.getReasoning()).append("\n\n");
        
        // Customize response format based on detected intent
        switch (analysis.getResponseFormat()) {
            case "structured_troubleshooting":
                sb.append(troubleshootingStyle());
                break;
                
            case "explanatory":
                sb.append(explainerStyle());
                break;
                
            case "analytical":
                sb.append(analyticalStyle());
                break;
                
            case "comparative":
                sb.append(comparativeStyle());
                break;
                
            case "step_by_step":
                sb.append(stepByStepStyle());
                break;
                
            // An unknown format value falls back to the explainer style, so the block always
            // contains exactly one response-format section.
            default:
                // Fallback to explainer for unknown formats
                sb.append(explainerStyle());
                break;
        }
        
        return sb.toString();
    }

    /**
     * Analytical response format for data analysis and pattern detection.
     */
    public static String analyticalStyle() {
        // Within this class, this style is chosen only by getIntelligentResponseFormat when the
        // analysis asks for the "analytical" format.
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== RESPONSE FORMAT FOR ANALYSIS ===\n");
        sb.append("Provide a thorough analysis:\n");
        sb.append("- **Overview** of what you're analyzing\n");
        sb.append("- **Key Findings** with specific data points\n");
        sb.append("- **Patterns and Trends** observed\n");
        sb.append("- **Recommendations** based on analysis\n");
        sb.append("- **Next Steps** for further investigation\n");
        return sb.toString();
    }

    /**
     * Comparative response format for comparisons and evaluations.
     */
    public static String comparativeStyle() {
        // Within this class, this style is selected only for the "comparative" response format.
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== RESPONSE FORMAT FOR COMPARISONS ===\n");
        sb.append("Structure your comparison as follows:\n");
        sb.append("- **Overview** of what you're comparing\n");
        sb.append("- **Feature Comparison** (side-by-side when possible)\n");
        sb.append("- **Pros and Cons** for each option\n");
        sb.append("- **Use Case Recommendations**\n");
        sb.append("- **Decision Framework** to help choose\n");
        return sb.toString();
    }

    /**
     * Step-by-step response format for actionable guidance.
     */
    public static String stepByStepStyle() {
        // Within this class, this style is selected only for the "step_by_step" response format,
        // and its header labels it as implementation guidance.
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== RESPONSE FORMAT FOR IMPLEMENTATION ===\n");
        sb.append("Provide step-by-step implementation guidance:\n");
        sb.append("- **Prerequisites** and requirements\n");
        sb.append("- **Step-by-Step Instructions** with code examples\n");
        sb.append("- **Configuration Examples**\n");
        sb.append("- **Testing and Verification** steps\n");
        sb.append("- **Common Pitfalls** and how to avoid them\n");
        return sb.toString();
    }

}
