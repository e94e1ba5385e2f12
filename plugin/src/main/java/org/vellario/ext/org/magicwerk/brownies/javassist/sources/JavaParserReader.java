package org.vellario.ext.org.magicwerk.brownies.javassist.sources;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MarkerAnnotationExpr;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.printer.DefaultPrettyPrinterVisitor;
import com.github.javaparser.printer.YamlPrinter;
import com.github.javaparser.printer.configuration.DefaultConfigurationOption;
import com.github.javaparser.printer.configuration.DefaultPrinterConfiguration;
import com.github.javaparser.printer.lexicalpreservation.LexicalPreservingPrinter;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.JavaParserTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CharsetTools;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassPathTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringPrinter;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextTools;

/**
 * Reader for Java parser.
 */
public class JavaParserReader {
    /**
     * parserConfigurationSupplier is called for every parse. Replacing it overrides the
     * symbolResolving and sourcePath settings.
     */
    Supplier<JavaParser> parserSupplier = this::doCreateParser;
    Supplier<ParserConfiguration> parserConfigurationSupplier = this::doCreateParserConfiguration;
    boolean lexicalPreserving;
    boolean symbolResolving;
    String sourcePath;
    Charset charset = CharsetTools.DEFAULT_CHARSET;
    /**
     * With REPLACE, malformed bytes in a source file become replacement characters and do not
     * abort reading.
     */
    CodingErrorAction codingErrorAction = CodingErrorAction.REPLACE;
    boolean ignoreFileErrors;

    // Create parser

    /** Create {@link JavaParser}. */
    public JavaParser getParser() {
        // A new configuration and parser are built on each call. With symbol resolving on, the
        // type solvers are rebuilt for every parse.
        return createParser(createParserConfiguration());
    }

    JavaParser doCreateParser() {
        return createParser(createParserConfiguration());
    }
    
    public ParserConfiguration createParserConfiguration() {
        return parserConfigurationSupplier.get();
    }

    public JavaParserReader setParserConfigurationSupplier(Supplier<ParserConfiguration> parserConfigurationSupplier) {
        this.parserConfigurationSupplier = parserConfigurationSupplier;
        return this;
    }

    /**
     * symbolResolving and sourcePath are read at call time, so setter changes affect only later
     * parses.
     */
    ParserConfiguration doCreateParserConfiguration() {
        if (symbolResolving) {
            return createParserConfigurationResolving(sourcePath);
        } else {
            return createDefaultParserConfiguration();
        }
    }

    // Options

    /**
     * Return true if lexical preserving printer is used.
     * 
     * @return true if lexical preserving printer is used
     */
    public boolean isLexicalPreserving() {
        return lexicalPreserving;
    }

    public boolean isSymbolResolving() {
        return symbolResolving;
    }

    /**
     * Setup symbol resolving using current source path as returned by {@link #getSourcePath()}.
     * 
     * @param symbolResolving true to enable symbol resolving (default: false)
     * @return this
     */
    public JavaParserReader setSymbolResolving(boolean symbolResolving) {
        this.symbolResolving = symbolResolving;
        return this;
    }

    /**
     * Setup lexical preserving printer.
     * 
     * @param lexicalPreserving set to true if lexical preserving printer is used (default setting is false)
     * @return this
     */
    public JavaParserReader setLexicalPreserving(boolean lexicalPreserving) {
        this.lexicalPreserving = lexicalPreserving;
        return this;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * Setup source path for parsing and activate symbol resolving with {@link JavaSymbolSolver}.
     * 
     * @param sourcePath sources path for parsing (null to resolve by reflection only)
     * @return this
     */
    public JavaParserReader setSymbolResolvingSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
        // This enables symbol resolving even for a null path, which then uses reflection only. A
        // later setSymbolResolving(false) turns it off again.
        symbolResolving = true;
        return this;
    }

    public JavaParserReader setIgnoreFileErrors(boolean ignoreFileErrors) {
        this.ignoreFileErrors = ignoreFileErrors;
        return this;
    }

    public boolean isIgnoreFileErrors() {
        return ignoreFileErrors;
    }

    // Parser implementation

    public ParserConfiguration createDefaultParserConfiguration() {
        ParserConfiguration cfg = new ParserConfiguration();
        return cfg;
    }

    /**
     * Create SymbolResolver, which is made of:
     * <ul>
     * <li>TypeSolver using reflection on current JRE, see {@link ReflectionTypeSolver}</li>
     * <li>TypeSolver using specified path, see {@link JavaParserTypeSolver}</li>
     * </ul>
     * 
     * @param sourcePath source paths used to solve symbol names (may be null)
     * @return created {@link ParserConfiguration}
     */
    public ParserConfiguration createParserConfigurationResolving(String sourcePath) {
        // --- TypeSolver using reflection (consider current JRE)
        CombinedTypeSolver typeSolver = new CombinedTypeSolver();
        // The reflection solver is added before any source-path solvers.
        typeSolver.add(new ReflectionTypeSolver());

        // --- TypeSolver using specified path
        if (sourcePath != null) {
            // sourcePath may hold several entries. Each returned path gets its own
            // JavaParserTypeSolver.
            IList<String> paths = ClassPathTools.getPaths(sourcePath);
            paths.forEach(p -> typeSolver.add(new JavaParserTypeSolver(p)));
        }

        ParserConfiguration cfg = new ParserConfiguration();
        cfg.setSymbolResolver(new JavaSymbolSolver(typeSolver));
        return cfg;
    }

    public JavaParser createParser() {
        // This always uses the default configuration and ignores symbolResolving and the
        // configuration supplier.
        ParserConfiguration cfg = createDefaultParserConfiguration();
        return createParser(cfg);
    }

    public JavaParser createParser(ParserConfiguration cfg) {
        return new JavaParser(cfg);
    }

    // Parser methods

    /** Parse String as {@link CompilationUnit}. */
    public CompilationUnit parseCompilationUnit(String src) {
        JavaParser jp = getParser();
        CompilationUnit cu = parse(jp, s -> jp.parse(s), src);
        // Setup must happen on the freshly parsed tree before any change, so that print() can
        // reproduce the original text with only the edits applied.
        if (lexicalPreserving) {
            setupLexicalPreserving(cu);
        }
        return cu;
    }

    public String print(CompilationUnit cu) {
        if (lexicalPreserving) {
            return printLexicalPreserving(cu);
        } else {
            return cu.toString();
        }
    }

    /**
     * Format source.
     * 
     * @param node node
     * @param removeComments remove comments
     * @return formatted source
     */
    public String formatSource(Node node, boolean removeComments) {
        DefaultPrinterConfiguration cfg = new DefaultPrinterConfiguration();
        if (removeComments) {
            // Toggling PRINT_COMMENTS decides whether comments appear in the output. getNumSloc
            // relies on removal to count code lines only.
            cfg.removeOption(new DefaultConfigurationOption(DefaultPrinterConfiguration.ConfigOption.PRINT_COMMENTS));
        } else {
            cfg.addOption(new DefaultConfigurationOption(DefaultPrinterConfiguration.ConfigOption.PRINT_COMMENTS));
        }

        DefaultPrettyPrinterVisitor dv = new DefaultPrettyPrinterVisitor(cfg);
        node.accept(dv, null);
        return dv.toString();
    }

    /** Print {@link Node} (the standard way). */
    public String printPretty(Node node) {
        return node.toString();
    }

    public String printAst(Node node) {
        YamlPrinter printer = new YamlPrinter(true);
        return printer.output(node);
    }

    /**
     * Print ancestors of a {@link Node}.
     * 
     * @param node node
     * @return ancestors
     */
    public String printAncestors(Node node) {
        IList<Node> nodes = GapList.create();
        while (node != null) {
            // addFirst reverses the upward walk so the root comes first. Each deeper node is
            // indented four more spaces, for example CompilationUnit, then
            // ClassOrInterfaceDeclaration at 4, then MethodDeclaration at 8.
            nodes.addFirst(node);
            node = node.getParentNode().orElse(null);
        }

        StringPrinter buf = new StringPrinter().setIndent("    ");
        for (Node n : nodes) {
            buf.println(n.getClass().getSimpleName());
            buf.indent();
        }
        return buf.toString();
    }

    public String getFirstSlocLine(Node node) {
        String src = node.toString();
        // The line is taken from the pretty-printed form without comments, so a leading javadoc or
        // comment is never returned.
        src = JavaSourceTools.removeComments(src);
        return TextTools.getLine(src, 0, false);
    }

    public int getNumLoc(CompilationUnit cu) {
        // Uses the end line of the unit's range. A unit without a range, such as one built in
        // code, throws NoSuchElementException.
        return cu.getRange().get().end.line;
    }

    public int getNumSloc(CompilationUnit cu) {
        // Counts non-blank lines of the reformatted source with comments removed, so the result
        // does not depend on the original layout.
        String src = formatSource(cu, true);
        return TextTools.getNumLines(src, s -> !TextTools.isBlank(s));
    }

    /**
     * Return true if lexical preserving printing is setup for a specific node.
     * 
     * @param node node to check
     * @return true if specific node is lexical preserving
     */
    public boolean isLexicalPreservingSetup(Node node) {
        return LexicalPreservingPrinter.isAvailableOn(node);
    }

    /**
     * Setup lexical preserving printing for a specific node.
     * 
     * @param node node to setup
     */
    public void setupLexicalPreserving(Node node) {
        LexicalPreservingPrinter.setup(node);
    }

    /**
     * Perform printing using lexical preserving printer.
     * 
     * @param node to print
     * @return printed source
     */
    public String printLexicalPreserving(Node node) {
        return LexicalPreservingPrinter.print(node);
    }

    /**
     * Generic routine to parse {@link ParseResult} and return the associated result
     * if available. An exception will be thrown if parsing is not successful.
     */
    <T> T parse(JavaParser parser, Function<String, ParseResult<T>> parseFnc, String src) {
        ParseResult<T> pr = parseFnc.apply(src);
        // All collected problems are thrown together. A successful result is taken to always carry
        // a value.
        if (pr.isSuccessful() == false) {
            throw new ParseProblemException(pr.getProblems());
        }
        return pr.getResult().get();
    }

    // Read compilation file

    /** Parse file as {@link CompilationUnit}. */
    public CompilationUnit parseCompilationFile(FilePath file) {
        String src = readCompilationFile(file);
        return parseCompilationUnit(src);
    }

    /**
     * Parse source file as {@link CompilationUnit}. The whole file is read into memory before parsing.
     * Invalid characters are replaced rather than aborting the read.
     */
    public CompilationUnit parseSourceFile(FilePath sourceFile) {
        String sourceText = readSourceFile(sourceFile);
        return parseSourceText(sourceText);
    }

    /**
     * Read source file, see {@link #readCompilationFile}.
     */
    public String readSourceFile(FilePath sourceFile) {
        return readCompilationFile(sourceFile);
    }

    /**
     * Parse source text, see {@link #parseCompilationUnit}: text and file parsing use the same settings.
     */
    public CompilationUnit parseSourceText(String sourceText) {
        return parseCompilationUnit(sourceText);
    }

    public String readCompilationFile(FilePath file) {
        return FileTools.readFile()
                .setFile(file)
                .setCharset(charset)
                .setIgnoreErrors(ignoreFileErrors)
                .setCharsetErrorAction(codingErrorAction)
                .readText();
    }

    // Create Java tree elements

    /** Create {@link Type}. */
    public Type createType(String name) {
        Type type = getParser().parseType(name).getResult().get();
        return type;
    }

    /**
     * Create {@link ClassExpr}.
     * 
     * @param name class name
     * @return {@link ClassExpr}
     */
    public ClassExpr createClassExpr(String name) {
        return new ClassExpr(createType(name));
    }

    /**
     * Create {@link ClassOrInterfaceType}.
     * 
     * @param name class name
     * @return {@link ClassOrInterfaceType}
     */
    public ClassOrInterfaceType createClassOrInterfaceType(String name) {
        ClassOrInterfaceType type = getParser().parseClassOrInterfaceType(name).getResult().get();
        return type;
    }

    /**
     * Create {@link AnnotationExpr}.
     * 
     * @param name annotation name
     * @return {@link AnnotationExpr}
     */
    public AnnotationExpr createAnnotationExpr(String name) {
        MarkerAnnotationExpr anno = new MarkerAnnotationExpr(name);
        return anno;
    }

    /**
     * Create {@link AnnotationExpr}.
     * 
     * @param name annotation name
     * @param value single member value
     * @return {@link AnnotationExpr}
     */
    public AnnotationExpr createAnnotationExpr(String name, Expression value) {
        SingleMemberAnnotationExpr anno = new SingleMemberAnnotationExpr(new Name(name), value);
        return anno;
    }

    /**
     * Create {@link Modifier.Keyword}.
     * 
     * @param str string representing keyword (as defined by {@link Modifier.Keyword#asString()})
     * @return {@link Modifier.Keyword}
     */
    public Modifier.Keyword createKeyword(String str) {
        // valueOf needs the upper-case constant name, and the check then requires the exact
        // keyword text. "public" gives PUBLIC, "Public" fails the check, and an unknown word
        // throws IllegalArgumentException.
        Modifier.Keyword kw = Modifier.Keyword.valueOf(str.toUpperCase());
        CheckTools.check(kw.asString().equals(str));
        return kw;
    }

    /** Parse expression. */
    public Expression parseExpression(String src) {
        JavaParser jp = getParser();
        return parse(jp, s -> jp.parseExpression(s), src);
    }

    /**
     * Parse {@link BodyDeclaration}, {@link BlockStmt}, ...
     */

    public BodyDeclaration<?> parseBodyDeclaration(String src) {
        JavaParser jp = getParser();
        return parse(jp, s -> jp.parseBodyDeclaration(s), src);
    }

    public BlockStmt parseBlock(String src) {
        JavaParser jp = getParser();
        return parse(jp, s -> jp.parseBlock(s), src);
    }

    public ClassOrInterfaceDeclaration parseClassOrInterfaceDeclaration(String src) {
        BodyDeclaration<?> bd = parseBodyDeclaration(src);
        // Throws ClassCastException if src declares a different kind of body declaration.
        return (ClassOrInterfaceDeclaration) bd;
    }

    public EnumDeclaration parseEnumDeclaration(String src) {
        BodyDeclaration<?> bd = parseBodyDeclaration(src);
        return (EnumDeclaration) bd;
    }

    public AnnotationDeclaration parseAnnotationDeclaration(String src) {
        BodyDeclaration<?> bd = parseBodyDeclaration(src);
        return (AnnotationDeclaration) bd;
    }

    /**
     * Parse annotation member.
     * 
     * @param src source to parse
     * @return annotation member declarations
     */
    public AnnotationMemberDeclaration parseAnnotationMemberDeclaration(String src) {
        // An annotation member cannot be parsed on its own, so it is wrapped in a dummy annotation
        // type. The caller omits the trailing ";", for example "int value() default 1".
        String src2 = "@interface A {" + src + "; }";
        AnnotationDeclaration ad = parseAnnotationDeclaration(src2);
        return (AnnotationMemberDeclaration) ad.getMember(0);
    }

    /**
     * Parse field declaration.
     * 
     * @param src source to parse
     * @return field declaration AST node
     */
    public FieldDeclaration parseFieldDeclaration(String src) {
        // The terminating ";" is appended, so src must not already end with one, for example "int
        // x = 1".
        String src2 = src + ";";
        BodyDeclaration<?> bd = parseBodyDeclaration(src2);
        return (FieldDeclaration) bd;
    }

    /**
     * Parse method declaration.
     * 
     * @param src source to parse
     * @return method declaration AST node
     */
    public MethodDeclaration parseMethodDeclaration(String src) {
        BodyDeclaration<?> bd = parseBodyDeclaration(src);
        return (MethodDeclaration) bd;
    }

    /**
     * Parse method parameter.
     * 
     * @param src source to parse
     * @return parameter AST node
     */
    public Parameter parseMethodParameter(String src) {
        // A parameter is parsed inside a dummy method, for example "final String s" becomes "void
        // m(final String s) { }".
        String src2 = "void m(" + src + ") { }";
        MethodDeclaration md = parseMethodDeclaration(src2);
        return md.getParameter(0);
    }

    /** Deep clone of node. */
    public <T extends BodyDeclaration<?>> T copy(T node) {
        // The copy is made by printing and reparsing. It has no parent, its ranges refer to the
        // printed text, and it keeps only what toString() prints.
        return (T) parseBodyDeclaration(node.toString());
    }

}
