/*
 * Splits a document's text into position-tagged DocumentChunk pieces, cutting where regex matches
 * find sentence ends, blank-line paragraph breaks and header-like line starts. chunkDocument runs
 * a fixed pipeline. analyzeDocumentStructure records the boundary offsets and classifies the text
 * by boundary density. applyChunkingStrategy then cuts at the boundaries that class favours, or
 * into fixed-size windows when the text is unclassified. Finally validateAndOptimizeChunks splits
 * pieces over maxChunkSize, drops pieces under ten non-blank characters and prepends overlap text
 * from each previous piece. The only instance state is five final settings, and any exception in
 * the pipeline makes the whole input be re-cut into fixed-size windows instead.
 */
package ai.brivetix.rag;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 智能文档分块处理器
 * 
 * 提供基于语义边界的智能文档分块功能，确保分块边界不会破坏语义完整性。
 * 支持句子边界检测、段落边界检测、文档结构感知等高级分块策略。
 * 
 * 功能特点：
 * - 基于语义边界的智能分块
 * - 句子边界检测和保护
 * - 段落边界检测和保护
 * - 文档结构感知分块
 * - 可配置的分块策略
 * - 出错时降级为固定大小分块
 */
@SuppressWarnings({"PMD.GuardLogStatement"})
public class SmartDocumentChunker {
    
    // Start and finish of chunking are logged at INFO, blank input and fallback at WARNING, and
    // per-step counts at FINE.
    private static final Logger logger = Logger.getLogger(SmartDocumentChunker.class.getName());
    
    // Measured against each chunk's content length in validateAndOptimizeChunks, and used as the
    // window width in every fixed-size cut.
    private final int maxChunkSize;
    // Fixed-size cuts step forward by maxChunkSize - chunkOverlap, and ensureProperOverlap
    // prepends text from the previous chunk unless this is zero or less. Example: 1000 and 200
    // give windows starting at 0, 800 and 1600.
    private final int chunkOverlap;
    // When false, detectSentenceBoundaries returns an empty list, which keeps sentenceCount at
    // zero in analyzeContentType so neither NARRATIVE nor MIXED can be chosen.
    private final boolean respectSentences;
    // When false, the paragraph list is empty; NARRATIVE needs paragraph density above 0.3 and
    // MIXED needs more than two paragraph boundaries, so neither can be chosen.
    private final boolean respectParagraphs;
    // When false, the header list is empty, which rules out TECHNICAL (more than three headers)
    // and MIXED (at least one).
    private final boolean respectHeaders;
    
    // 语义边界检测模式
    private static final Pattern SENTENCE_PATTERN = Pattern.compile("[.!?]+\\s+", Pattern.MULTILINE);
    // Matches a blank line, possibly holding spaces or tabs, between two line breaks; the match
    // end lies just after the final line break of the blank run.
    private static final Pattern PARAGRAPH_PATTERN = Pattern.compile("\\n\\s*\\n", Pattern.MULTILINE);
    // At a line start this matches one of three forms: one to six '#' plus whitespace; a
    // capitalised phrase ending in a colon with no '.', '!' or '?' before it; or a number, a
    // period, whitespace and a capital letter. Offsets are match ends, so a boundary lies just
    // after "## " in "## Intro" and just after the "S" in "1. Setup".
    private static final Pattern HEADER_PATTERN = Pattern.compile("^\\s*(#{1,6}\\s+|[A-Z][^.!?]*?:\\s*|\\d+\\.\\s+[A-Z])", Pattern.MULTILINE);
    
    /**
     * 智能文档分块配置
     * 
     * @param maxChunkSize 最大分块大小（字符数）
     * @param chunkOverlap 分块重叠大小（字符数）
     */
    public SmartDocumentChunker(int maxChunkSize, int chunkOverlap) {
        // All three boundary kinds are enabled in this form; the two sizes are stored as given.
        this.maxChunkSize = maxChunkSize;
        this.chunkOverlap = chunkOverlap;
        this.respectSentences = true;
        this.respectParagraphs = true;
        this.respectHeaders = true;
        
        logger.info("SmartDocumentChunker initialized with maxChunkSize=" + maxChunkSize + ", chunkOverlap=" + chunkOverlap);
    }
    
    /**
     * 智能文档分块配置（完整配置）
     * 
     * @param maxChunkSize 最大分块大小（字符数）
     * @param chunkOverlap 分块重叠大小（字符数）
     * @param respectSentences 是否尊重句子边界
     * @param respectParagraphs 是否尊重段落边界
     * @param respectHeaders 是否尊重标题边界
     */
    public SmartDocumentChunker(int maxChunkSize, int chunkOverlap, boolean respectSentences, 
                               boolean respectParagraphs, boolean respectHeaders) {
        // The three flags only decide which detectors return matches, and through the match counts
        // which content type analyzeContentType can reach.
        this.maxChunkSize = maxChunkSize;
        this.chunkOverlap = chunkOverlap;
        this.respectSentences = respectSentences;
        this.respectParagraphs = respectParagraphs;
        this.respectHeaders = respectHeaders;
        
        logger.info("SmartDocumentChunker initialized with custom strategy: maxChunkSize=" + maxChunkSize + 
                   ", chunkOverlap=" + chunkOverlap + ", respectSentences=" + respectSentences + 
                   ", respectParagraphs=" + respectParagraphs + ", respectHeaders=" + respectHeaders);
    }
    
    /**
     * 智能分块文档内容
     * 
     * @param documentContent 文档内容
     * @return 分块后的文档片段列表
     */
    public List<DocumentChunk> chunkDocument(String documentContent) {
        // Null, empty or whitespace-only input returns a new empty list without running any
        // strategy; no path of this method returns null.
        if (documentContent == null || documentContent.trim().isEmpty()) {
            logger.warning("Empty document content provided for chunking");
            return new ArrayList<>();
        }
        
        logger.info("Starting document chunking. Content length: " + documentContent.length() + 
                   " characters, maxChunkSize: " + maxChunkSize);
        
        // Structure analysis must come first because the content type is derived from the boundary
        // counts, and optimisation runs last so the size limits apply to whatever the chosen
        // strategy produced.
        try {
            // 分析文档结构
            DocumentStructure structure = analyzeDocumentStructure(documentContent);
            
            // 应用语义边界分块策略
            List<DocumentChunk> chunks = applyChunkingStrategy(documentContent, structure);
            
            // 验证和优化分块
            chunks = validateAndOptimizeChunks(chunks);
            
            logger.info("Document chunking completed. Created " + chunks.size() + " chunks");
            return chunks;
            
        } catch (Exception e) {
            // Any Exception from the three steps is logged with its stack trace and the untouched
            // input is re-cut into fixed-size windows, so such a failure never reaches the caller.
            logger.log(Level.SEVERE, "Error during document chunking", e);
            return fallbackChunking(documentContent);
        }
    }
    
    /**
     * 分析文档结构
     * 
     * @param content 文档内容
     * @return 文档结构信息
     */
    private DocumentStructure analyzeDocumentStructure(String content) {
        // Packs three ascending lists of character offsets and a content type into one
        // DocumentStructure, which the strategy methods read back through its getters.
        DocumentStructure structure = new DocumentStructure();
        
        // 检测句子边界
        List<Integer> sentenceBoundaries = detectSentenceBoundaries(content);
        structure.setSentenceBoundaries(sentenceBoundaries);
        
        // 检测段落边界
        List<Integer> paragraphBoundaries = detectParagraphBoundaries(content);
        structure.setParagraphBoundaries(paragraphBoundaries);
        
        // 检测标题边界
        List<Integer> headerBoundaries = detectHeaderBoundaries(content);
        structure.setHeaderBoundaries(headerBoundaries);
        
        // 分析文档类型
        ContentType contentType = analyzeContentType(content);
        structure.setContentType(contentType);
        
        logger.fine("Document structure analyzed: " + sentenceBoundaries.size() + " sentences, " + 
                   paragraphBoundaries.size() + " paragraphs, " + headerBoundaries.size() + " headers");
        
        return structure;
    }
    
    /**
     * 检测句子边界
     * 
     * @param content 文档内容
     * @return 句子边界位置列表
     */
    private List<Integer> detectSentenceBoundaries(String content) {
        // Each entry is the index just past a run of '.', '!' or '?' and the whitespace after it,
        // where the next sentence begins. Example: "Hi. Yes! Ok" yields 4 and 9, then 11 for the
        // end.
        List<Integer> boundaries = new ArrayList<>();
        
        if (!respectSentences || content == null) {
            return boundaries;
        }
        
        Matcher matcher = SENTENCE_PATTERN.matcher(content);
        while (matcher.find()) {
            int endPosition = matcher.end();
            boundaries.add(endPosition);
        }
        
        // 确保包含文档末尾
        if (!boundaries.isEmpty() && boundaries.get(boundaries.size() - 1) < content.length()) {
            // The end offset is appended only when at least one match exists and the text runs
            // past it; text without sentence punctuation yields an empty list, and text ending in
            // punctuation plus whitespace gets no duplicate end.
            boundaries.add(content.length());
        }
        
        logger.fine("Detected " + boundaries.size() + " sentence boundaries");
        return boundaries;
    }
    
    /**
     * 检测段落边界
     * 
     * @param content 文档内容
     * @return 段落边界位置列表
     */
    private List<Integer> detectParagraphBoundaries(String content) {
        // Each entry is the first index of the following paragraph; offsets ascend because the
        // matcher scans forward.
        List<Integer> boundaries = new ArrayList<>();
        
        if (!respectParagraphs || content == null) {
            return boundaries;
        }
        
        Matcher matcher = PARAGRAPH_PATTERN.matcher(content);
        while (matcher.find()) {
            int endPosition = matcher.end();
            boundaries.add(endPosition);
        }
        
        // 确保包含文档末尾
        if (!boundaries.isEmpty() && boundaries.get(boundaries.size() - 1) < content.length()) {
            // As with sentences, the end offset is added only after a break was found, so a
            // single-paragraph text has no boundaries, and otherwise the count is one more than
            // the number of breaks.
            boundaries.add(content.length());
        }
        
        logger.fine("Detected " + boundaries.size() + " paragraph boundaries");
        return boundaries;
    }
    
    /**
     * 检测标题边界
     * 
     * @param content 文档内容
     * @return 标题边界位置列表
     */
    private List<Integer> detectHeaderBoundaries(String content) {
        // No end-of-text offset is appended here, so the count equals the number of header-like
        // line starts, and strategies cutting at these offsets need their remainder step for the
        // final stretch.
        List<Integer> boundaries = new ArrayList<>();
        
        if (!respectHeaders || content == null) {
            return boundaries;
        }
        
        Matcher matcher = HEADER_PATTERN.matcher(content);
        while (matcher.find()) {
            int endPosition = matcher.end();
            boundaries.add(endPosition);
        }
        
        logger.fine("Detected " + boundaries.size() + " header boundaries");
        return boundaries;
    }
    
    /**
     * 分析内容类型
     * 
     * @param content 文档内容
     * @return 内容类型
     */
    private ContentType analyzeContentType(String content) {
        // The three detectors are run again here, so the same respect flags govern the counts used
        // for classification.
        if (content == null || content.trim().isEmpty()) {
            return ContentType.UNKNOWN;
        }
        
        // 检测是否包含大量标题（技术文档特征）
        int headerCount = detectHeaderBoundaries(content).size();
        int sentenceCount = detectSentenceBoundaries(content).size();
        int paragraphCount = detectParagraphBoundaries(content).size();
        
        // 计算每千字符的标题、句子和段落密度
        double headerDensity = (double) headerCount / Math.max(1, content.length() / 1000);
        // The divisor is the length in whole thousands, at least 1: text under 2000 characters
        // divides by 1, and 2999 characters divide by 2.
        double sentenceDensity = (double) sentenceCount / Math.max(1, content.length() / 1000);
        double paragraphDensity = (double) paragraphCount / Math.max(1, content.length() / 1000);
        
        // 根据密度特征判断内容类型
        if (headerDensity > 0.5 && headerCount > 3) {
            // The tests run in order, so header-rich text becomes TECHNICAL even when it also
            // meets the NARRATIVE test. Example: 3000 characters with 5 headers give 5/3 ≈ 1.67 >
            // 0.5 and 5 > 3, so TECHNICAL; 1500 characters with 12 sentence and 2 paragraph
            // boundaries and no headers give densities 12 and 2, so NARRATIVE.
            return ContentType.TECHNICAL;
        } else if (sentenceDensity > 2.0 && sentenceCount > 10 && paragraphDensity > 0.3) {
            return ContentType.NARRATIVE;
        } else if (headerCount > 0 && sentenceCount > 5 && paragraphCount > 2) {
            return ContentType.MIXED;
        } else {
            return ContentType.UNKNOWN;
        }
    }
    
    /**
     * 应用分块策略
     * 
     * @param content 文档内容
     * @param structure 文档结构
     * @return 分块后的文档片段列表
     */
    private List<DocumentChunk> applyChunkingStrategy(String content, DocumentStructure structure) {
        // Every branch replaces this list; UNKNOWN falls to the fixed-size generic cut, which
        // ignores the detected boundaries.
        List<DocumentChunk> chunks = new ArrayList<>();
        
        // 根据内容类型选择分块策略
        switch (structure.getContentType()) {
            case TECHNICAL:
                chunks = chunkTechnicalDocument(content, structure);
                break;
            case NARRATIVE:
                chunks = chunkNarrativeDocument(content, structure);
                break;
            case MIXED:
                chunks = chunkMixedDocument(content, structure);
                break;
            case UNKNOWN:
            default:
                chunks = chunkGenericDocument(content, structure);
                break;
        }
        
        return chunks;
    }
    
    /**
     * 技术文档分块策略
     * 
     * @param content 文档内容
     * @param structure 文档结构
     * @return 分块列表
     */
    private List<DocumentChunk> chunkTechnicalDocument(String content, DocumentStructure structure) {
        // Cuts between consecutive header-match ends, so each piece runs from just after one
        // header marker through the next marker. Example: "## Intro\ntext\n## Next" has boundaries
        // 3 and 17, giving "##", "Intro\ntext\n##" and the remainder "Next"; the first and last
        // fall under the ten-character minimum later.
        List<DocumentChunk> chunks = new ArrayList<>();
        List<Integer> boundaries = structure.getHeaderBoundaries();
        
        // 如果没有标题边界，使用段落边界
        if (boundaries.isEmpty()) {
            boundaries = structure.getParagraphBoundaries();
        }
        
        // Pieces are trimmed, yet their recorded start and end stay the raw boundary offsets, and
        // an all-whitespace stretch is skipped while startPos still moves past it.
        int startPos = 0;
        for (int boundary : boundaries) {
            String chunkContent = content.substring(startPos, boundary).trim();
            if (!chunkContent.isEmpty()) {
                DocumentChunk chunk = new DocumentChunk(
                    "tech_chunk_" + startPos,
                    chunkContent,
                    startPos,
                    boundary,
                    "technical"
                );
                chunks.add(chunk);
            }
            startPos = boundary;
        }
        
        // 处理剩余内容
        if (startPos < content.length()) {
            // Text after the last header offset would otherwise be lost, since header lists never
            // include the text end.
            String remainingContent = content.substring(startPos).trim();
            if (!remainingContent.isEmpty()) {
                DocumentChunk chunk = new DocumentChunk(
                    "tech_chunk_" + startPos,
                    remainingContent,
                    startPos,
                    content.length(),
                    "technical"
                );
                chunks.add(chunk);
            }
        }
        
        logger.fine("Applied technical document chunking strategy. Created " + chunks.size() + " chunks");
        return chunks;
    }
    
    /**
     * 叙述性文档分块策略
     * 
     * @param content 文档内容
     * @param structure 文档结构
     * @return 分块列表
     */
    private List<DocumentChunk> chunkNarrativeDocument(String content, DocumentStructure structure) {
        // Uses the same cutting loop as the technical strategy, but over sentence ends, so each
        // sentence becomes its own piece; pieces are not merged up toward maxChunkSize, and
        // sentences under ten non-blank characters are later dropped.
        List<DocumentChunk> chunks = new ArrayList<>();
        List<Integer> boundaries = structure.getSentenceBoundaries();
        
        // 如果没有句子边界，使用段落边界
        if (boundaries.isEmpty()) {
            boundaries = structure.getParagraphBoundaries();
        }
        
        int startPos = 0;
        for (int boundary : boundaries) {
            String chunkContent = content.substring(startPos, boundary).trim();
            if (!chunkContent.isEmpty()) {
                DocumentChunk chunk = new DocumentChunk(
                    "narrative_chunk_" + startPos,
                    chunkContent,
                    startPos,
                    boundary,
                    "narrative"
                );
                chunks.add(chunk);
            }
            startPos = boundary;
        }
        
        // 处理剩余内容
        if (startPos < content.length()) {
            // Detected sentence lists end at the text length, so this step adds text only when the
            // boundary list was empty, in which case the whole trimmed text becomes one piece.
            String remainingContent = content.substring(startPos).trim();
            if (!remainingContent.isEmpty()) {
                DocumentChunk chunk = new DocumentChunk(
                    "narrative_chunk_" + startPos,
                    remainingContent,
                    startPos,
                    content.length(),
                    "narrative"
                );
                chunks.add(chunk);
            }
        }
        
        logger.fine("Applied narrative document chunking strategy. Created " + chunks.size() + " chunks");
        return chunks;
    }
    
    /**
     * 混合文档分块策略
     * 
     * @param content 文档内容
     * @param structure 文档结构
     * @return 分块列表
     */
    private List<DocumentChunk> chunkMixedDocument(String content, DocumentStructure structure) {
        // Cuts at the union of header, paragraph and sentence offsets, so pieces are the stretches
        // between any two neighbouring boundaries of any kind.
        List<DocumentChunk> chunks = new ArrayList<>();
        
        // 合并标题、段落和句子边界
        List<Integer> allBoundaries = new ArrayList<>();
        allBoundaries.addAll(structure.getHeaderBoundaries());
        allBoundaries.addAll(structure.getParagraphBoundaries());
        allBoundaries.addAll(structure.getSentenceBoundaries());
        
        // 排序
        allBoundaries.sort(Integer::compareTo);
        
        // The three lists each ascend but interleave, so they are sorted before cutting; a
        // boundary below startPos would make substring throw and send the whole document to
        // fallbackChunking. An offset found by more than one detector, such as the text end, gives
        // an empty substring and creates no piece.
        int startPos = 0;
        for (int boundary : allBoundaries) {
            String chunkContent = content.substring(startPos, boundary).trim();
            if (!chunkContent.isEmpty()) {
                DocumentChunk chunk = new DocumentChunk(
                    "mixed_chunk_" + startPos,
                    chunkContent,
                    startPos,
                    boundary,
                    "mixed"
                );
                chunks.add(chunk);
            }
            startPos = boundary;
        }
        
        // 处理剩余内容
        if (startPos < content.length()) {
            String remainingContent = content.substring(startPos).trim();
            if (!remainingContent.isEmpty()) {
                DocumentChunk chunk = new DocumentChunk(
                    "mixed_chunk_" + startPos,
                    remainingContent,
                    startPos,
                    content.length(),
                    "mixed"
                );
                chunks.add(chunk);
            }
        }
        
        logger.fine("Applied mixed document chunking strategy. Created " + chunks.size() + " chunks");
        return chunks;
    }
    
    /**
     * 通用文档分块策略（按固定大小和重叠分块）
     * 
     * @param content 文档内容
     * @param structure 文档结构
     * @return 分块列表
     */
    private List<DocumentChunk> chunkGenericDocument(String content, DocumentStructure structure) {
        // Produces fixed windows of maxChunkSize characters; the structure argument is not read.
        // Example: 2500 characters with 1000 and 200 give [0,1000], [800,1800], [1600,2500] and
        // [2400,2500].
        List<DocumentChunk> chunks = new ArrayList<>();
        
        for (int start = 0; start < content.length(); start = start + maxChunkSize - chunkOverlap) {
            int end = Math.min(start + maxChunkSize, content.length());
            // Content is not trimmed here, so start and end match the text exactly and each
            // window's length is end minus start.
            String chunkContent = content.substring(start, end);
            
            
            DocumentChunk chunk = new DocumentChunk(
                "generic_chunk_" + start,
                chunkContent,
                start,
                end,
                "generic"
            );
            chunks.add(chunk);
        }
        
        logger.fine("Applied generic document chunking strategy. Created " + chunks.size() + " chunks");
        return chunks;
    }
    
    /**
     * 分割超大分块
     * 
     * @param oversizedChunk 超大分块
     * @return 分割后的小分块列表
     */
    private List<DocumentChunk> splitOversizedChunk(DocumentChunk oversizedChunk) {
        // Re-cuts one chunk's content at its own sentence ends; offsets found inside the content
        // are added to the chunk's start so sub-chunks still point into the whole document, and
        // ids and strategy names get a "_sub" suffix.
        List<DocumentChunk> subChunks = new ArrayList<>();
        String content = oversizedChunk.getContent();
        
        // 根据句子边界进一步分割
        List<Integer> sentenceBoundaries = detectSentenceBoundaries(content);
        
        // With respectSentences off the detector returns an empty list, so the fixed-size branch
        // below is taken.
        if (!sentenceBoundaries.isEmpty()) {
            int startPos = 0;
            for (int boundary : sentenceBoundaries) {
                // Every boundary is taken, so each sentence becomes its own piece; a single
                // sentence longer than maxChunkSize stays whole. Everything after the last
                // boundary goes into the remainder piece below. Positions are offsets into the
                // chunk, shifted by the chunk's start position.
                if (boundary > startPos) {
                    String chunkContent = content.substring(startPos, boundary).trim();
                    if (!chunkContent.isEmpty()) {
                        DocumentChunk subChunk = new DocumentChunk(
                            oversizedChunk.getId() + "_sub_" + startPos,
                            chunkContent,
                            oversizedChunk.getStartPosition() + startPos,
                            oversizedChunk.getStartPosition() + boundary,
                            oversizedChunk.getChunkingStrategy() + "_sub"
                        );
                        subChunks.add(subChunk);
                    }
                    startPos = boundary;
                }
            }
            
            // 处理剩余内容
            if (startPos < content.length()) {
                String remainingContent = content.substring(startPos).trim();
                if (!remainingContent.isEmpty()) {
                    DocumentChunk subChunk = new DocumentChunk(
                        oversizedChunk.getId() + "_sub_" + startPos,
                        remainingContent,
                        oversizedChunk.getStartPosition() + startPos,
                        oversizedChunk.getEndPosition(),
                        oversizedChunk.getChunkingStrategy() + "_sub"
                    );
                    subChunks.add(subChunk);
                }
            }
        } else {
            // 如果没有句子边界，按固定大小分割
            for (int start = 0; start < content.length(); start = start + maxChunkSize - chunkOverlap) {
                // Without sentence punctuation the content is cut into untrimmed fixed windows as
                // in chunkGenericDocument. Example: a 1500-character chunk with 1000 and 200
                // yields local windows [0,1000] and [800,1500].
                int end = Math.min(start + maxChunkSize, content.length());
                String chunkContent = content.substring(start, end);
                
                DocumentChunk subChunk = new DocumentChunk(
                    oversizedChunk.getId() + "_sub_" + start,
                    chunkContent,
                    oversizedChunk.getStartPosition() + start,
                    oversizedChunk.getStartPosition() + end,
                    oversizedChunk.getChunkingStrategy() + "_sub"
                );
                subChunks.add(subChunk);
            }
        }
        
        logger.fine("Split oversized chunk into " + subChunks.size() + " sub-chunks");
        return subChunks;
    }
    
    /**
     * 确保适当的重叠
     * 
     * @param chunks 分块列表
     * @return 调整后的分块列表
     */
    private List<DocumentChunk> ensureProperOverlap(List<DocumentChunk> chunks) {
        // For zero or one chunk or a non-positive overlap the input list itself is returned, not a
        // copy.
        if (chunks.size() <= 1 || chunkOverlap <= 0) {
            return chunks;
        }
        
        // Each input chunk adds exactly one entry, so adjustedChunks.get(i - 1) is the
        // already-adjusted predecessor, and its moved-back start feeds the next calculation.
        List<DocumentChunk> adjustedChunks = new ArrayList<>();
        
        for (int i = 0; i < chunks.size(); i++) {
            DocumentChunk currentChunk = chunks.get(i);
            
            if (i == 0) {
                // 第一个分块直接添加
                adjustedChunks.add(currentChunk);
            } else {
                // 确保与前一个分块有适当的重叠
                DocumentChunk previousChunk = adjustedChunks.get(i - 1);
                
                // 计算重叠区域起点
                int overlapStart = Math.max(previousChunk.getEndPosition() - chunkOverlap, previousChunk.getStartPosition());
                
                // overlapStart is the previous end minus chunkOverlap, not before the previous
                // start; the prefix length is the distance from there to the current start, capped
                // by the previous content's length. Example, overlap 100: previous [0,500] and
                // current [500,900] give a 100-character prefix and [400,900]; previous [0,500]
                // and current [700,900] give 300 characters. With overlap 200, generic windows
                // [0,1000] and [800,1800] give size 0 and pass unchanged.
                if (overlapStart < currentChunk.getEndPosition()) {
                    String adjustedContent = currentChunk.getContent();
                    int overlapSize = Math.min(currentChunk.getStartPosition() - overlapStart,
                        previousChunk.getContent().length());
                    
                    // The prefix is the tail of the previous chunk's stored content, not text
                    // re-read from the document; because this runs after the size check, the
                    // combined text can exceed maxChunkSize.
                    if (overlapSize > 0) {
                        // 从前一个分块的末尾获取重叠内容，添加到当前分块之前
                        String overlapContent = previousChunk.getContent()
                            .substring(previousChunk.getContent().length() - overlapSize);
                        adjustedContent = overlapContent + adjustedContent;
                        
                        DocumentChunk adjustedChunk = new DocumentChunk(
                            currentChunk.getId() + "_overlap",
                            adjustedContent,
                            overlapStart,
                            currentChunk.getEndPosition(),
                            currentChunk.getChunkingStrategy()
                        );
                        adjustedChunks.add(adjustedChunk);
                    } else {
                        adjustedChunks.add(currentChunk);
                    }
                } else {
                    adjustedChunks.add(currentChunk);
                }
            }
        }
        
        logger.fine("Adjusted " + chunks.size() + " chunks for proper overlap");
        return adjustedChunks;
    }
    
    /**
     * 验证和优化分块
     * 
     * @param chunks 分块列表
     * @return 验证和优化后的分块列表
     */
    private List<DocumentChunk> validateAndOptimizeChunks(List<DocumentChunk> chunks) {
        // Works in three passes: oversize chunks are replaced by splitOversizedChunk's pieces,
        // chunks under ten non-blank characters are dropped, then ensureProperOverlap adds
        // prefixes across the survivors in order.
        List<DocumentChunk> optimizedChunks = new ArrayList<>();
        
        for (int i = 0; i < chunks.size(); i++) {
            DocumentChunk chunk = chunks.get(i);
            
            // 检查分块大小
            if (chunk.getContent().length() > maxChunkSize) {
                // 如果分块过大，进一步分割
                List<DocumentChunk> subChunks = splitOversizedChunk(chunk);
                // Sub-chunks go straight into the result without the ten-character check below and
                // without being measured again.
                optimizedChunks.addAll(subChunks);
                continue;
            }
            
            // 检查分块是否太小
            if (chunk.getContent().trim().length() < 10) {
                // The threshold counts trimmed characters, so "  Hi.  " (3) is dropped, and an
                // untrimmed generic window of mostly whitespace is judged only by its letters.
                logger.fine("Skipping very small chunk: " + chunk.getContent().length() + " chars");
                continue;
            }
            
            optimizedChunks.add(chunk);
        }
        
        // 确保适当的重叠
        optimizedChunks = ensureProperOverlap(optimizedChunks);
        
        logger.fine("Chunk validation and optimization completed. Final count: " + optimizedChunks.size());
        return optimizedChunks;
    }
    
    /**
     * 降级分块方法
     * 
     * @param content 文档内容
     * @return 分块列表
     */
    private List<DocumentChunk> fallbackChunking(String content) {
        // Applies the same windowing as chunkGenericDocument, labelled "fallback"; it runs on the
        // original input, which chunkDocument has already found non-blank.
        logger.warning("Using fallback chunking method due to main strategy failure");
        
        List<DocumentChunk> chunks = new ArrayList<>();
        int contentLength = content.length();
        
        for (int start = 0; start < contentLength; start = start + maxChunkSize - chunkOverlap) {
            int end = Math.min(start + maxChunkSize, contentLength);
            String chunkContent = content.substring(start, end);
            
            
            DocumentChunk chunk = new DocumentChunk(
                "fallback_chunk_" + start,
                chunkContent,
                start,
                end,
                "fallback"
            );
            chunks.add(chunk);
        }
        
        logger.info("Fallback chunking completed. Created " + chunks.size() + " chunks");
        return chunks;
    }
    
    /**
     * 获取分块器配置信息
     * 
     * @return 配置信息字符串
     */
    public String getConfiguration() {
        // Reports the five settings in one line and changes nothing.
        return String.format(
            "SmartDocumentChunker{maxChunkSize=%d, chunkOverlap=%d, respectSentences=%s, respectParagraphs=%s, respectHeaders=%s}",
            maxChunkSize, chunkOverlap, respectSentences, respectParagraphs, respectHeaders
        );
    }
}
