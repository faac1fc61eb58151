/*
 * Each GradleRun builds a throwaway Gradle project around the packaged plugin and runs generateTs
 * in its constructor. It then keeps the merged console output and the exit code for the tests. Two
 * runs, example and variant, live in the companion object and are shared by all tests. Each is
 * built lazily on first use and must succeed. The failure and skipErrors test starts its own runs
 * instead. Tests read the generated files through file(), which resolves names under the run's
 * output folder.
 */
package net.selriren.tsgen

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Runs generateTs as its users do: Debian's Gradle on a build script that applies the packaged
 * plugin, with the example's classes (compiled by Maven into target/test-classes) as inputDir.
 */
class GenerateTsIT {
    /**
     * settings goes inside the typescriptGenerator block, and taskSettings is appended after the
     * script. outputFolder is used only by file(), so it must match where the settings make the
     * task write.
     */
    private class GradleRun(
        settings: String,
        taskSettings: String = "",
        private val outputFolder: String = "generated",
        prepare: (File) -> Unit = {},
    ) {
        // A new temporary folder per run keeps one run's output from showing up in another's
        // checks.
        val dir: File = Files.createTempDirectory("generate-ts").toFile()
        // Set in init only after Gradle has exited, so a constructed GradleRun always holds a
        // finished run.
        val output: String
        val exitCode: Int

        init {
            // Resolved against the working folder, so the test must run from the project root
            // after packaging.
            val target = File("target").absoluteFile
            // listFiles() is null when target is missing, and single throws unless exactly one
            // tsgen-*.jar is present; either way the run fails before Gradle starts.
            val jar = target.listFiles()!!.single { it.name.startsWith("tsgen-") && it.extension == "jar" }
            // inputDir is test-classes, so the example and the fixture classes are all visible,
            // and the namespace settings choose among them.
            dir.resolve("build.gradle").writeText(
                """
                buildscript {
                    dependencies {
                        classpath files('$jar')
                        classpath fileTree(dir: '${target.resolve("lib")}', include: '*.jar')
                    }
                }
                apply plugin: 'net.selriren.tsgen'
                typescriptGenerator {
                    $settings
                }
                generateTs.inputDir = file('${target.resolve("test-classes")}')
                """.trimIndent() + "\n$taskSettings\n"
            )
            // Runs after the script is written and before Gradle starts, so it can seed files that
            // the task finds already in place.
            prepare(dir)
            // -p makes relative paths such as file('generated') resolve inside the temporary
            // project; stderr is merged so that the output holds error messages.
            val process = ProcessBuilder("gradle", "--offline", "-p", dir.path, "generateTs")
                .redirectErrorStream(true)
                .start()
            // Reading until the stream closes before waiting keeps a full pipe buffer from
            // blocking Gradle.
            output = process.inputStream.bufferedReader().readText()
            // waitFor returns false on timeout, so a hung build fails here before exitValue could
            // throw.
            assertTrue(process.waitFor(5, TimeUnit.MINUTES))
            exitCode = process.exitValue()
        }

        // readText throws if the file was not written, which fails the calling test.
        fun file(name: String) = dir.resolve("$outputFolder/$name").readText()
    }

    /**
     * The companion object is shared across test instances. If a lazy initializer throws, the
     * value stays unset, so the next access runs Gradle again.
     */
    companion object {
        /**
         * additionalDataClassSuffixes brings in CustomerSummary. prepare seeds generated/gone.ts,
         * which the clearing test expects to be gone after the run.
         */
        private val example by lazy {
            GradleRun(
                """
                outputDir = file('generated')
                dataClassNamespaces = ['example.data']
                controllerClassNamespaces = ['example.controller']
                additionalDataClassSuffixes = ['Summary']
                version9 = true
                """,
                // A file of a class that is gone, left by an earlier run.
                prepare = { it.resolve("generated").mkdirs(); it.resolve("generated/gone.ts").writeText("export interface Gone {}") }
            ).also { assertEquals(0, it.exitCode, it.output) }
        }

        // The fixture namespace is both written and ignored: the build passes only if it is ignored.
        // The output goes to the default folder, below the project and not the working folder.
        private val variant by lazy {
            // The endpoint is set on the task, outside the extension block. With no outputDir,
            // outputFolder points file() at the default location.
            GradleRun(
                """
                dataClassNamespaces = ['example.data', 'example.unrepresentable']
                controllerClassNamespaces = ['example.controller']
                ignore = ['example.unrepresentable']
                generateAsClasses = true
                """,
                taskSettings = "generateTs.endpoint = 'api'",
                outputFolder = "src/main/webapp/src/generated"
            ).also { assertEquals(0, it.exitCode, it.output) }
        }
    }

    /**
     * The properties are expected in alphabetical order, with imports for referenced types. The
     * blank line before the closing quotes leaves the text ending in "}\n" once trimIndent drops
     * the indented last line.
     */
    @Test
    fun `data classes become interfaces with typed properties and imports`() {
        assertEquals(
            """
            import {CustomerData} from "./customer-data"
            import {OrderItem} from "./order-item"
            import {OrderStatus} from "./order-status"

            export interface OrderData {
                created: Date;
                customer: CustomerData;
                id: number;
                items: OrderItem[];
                note: string | null;
                paid: boolean;
                quantities: Map<string, number>;
                status: OrderStatus;
                tags: string[];
            }

            """.trimIndent(),
            example.file("order-data.ts")
        )
        // An enum becomes a string-literal union with no semicolon.
        assertEquals("export type OrderStatus = \"OPEN\" | \"SHIPPED\"\n", example.file("order-status.ts"))
    }

    /**
     * Only the opening is checked, because the rest of the class body is not fixed here.
     */
    @Test
    fun `generateAsClasses writes classes`() {
        val orderItem = variant.file("order-item.ts")
        assertTrue(orderItem.startsWith("export class OrderItem {"), orderItem)
    }

    /**
     * Checked as substrings, and each missing one is reported together with the whole resource
     * file.
     */
    @Test
    fun `controllers become resource classes with one action per mapped function`() {
        val resource = example.file("order.ts")
        listOf(
            "import {ApiResource} from \"../../../api-resource\";",
            "import {OrderData} from \"./order-data\"",
            "export class OrderResource extends ApiResource {",
            // GET with a path variable
            "method: ResourceRequestMethod.Get,\n        path: '/orders/{id}',",
            "private _get: IResourceMethodObservableStrict<null, null, {id: number}, OrderData> | undefined",
            "get(id: number): Promise<OrderData> {",
            "return this._get(null, null, {id: id}).toPromise()",
            // POST with a request body
            "method: ResourceRequestMethod.Post,\n        path: '/orders',",
            "create(requestBody: OrderData): Promise<OrderData> {",
            // request params, one of them optional
            "search(requestParams: {query: string, page?: number}): Promise<Page<OrderData>> {",
            // file upload as form data
            "requestBodyType: ResourceRequestBodyType.FORM_DATA",
            "upload(requestBody: {file: File}, id: number): Promise<null> {",
            // primitive result, JSON-wrapped
            "IResourceMethodObservableStrict<null, null, null, JsonWrappedValue<number>>",
            "return this._count(null, null, null).toPromise().then((result) => result.value)",
        ).forEach { assertTrue(it in resource, "missing: $it\n$resource") }
    }

    /**
     * example sets no endpoint, so the name comes from OrderController; variant sets 'api' on the
     * task.
     */
    @Test
    fun `actions take the task's endpoint, else the controller's name`() {
        assertTrue("endpoint: 'Order'" in example.file("order.ts"))
        assertTrue("endpoint: 'api'" in variant.file("order.ts"))
    }

    /**
     * CustomerSummary lies outside dataClassNamespaces, so only the Summary suffix brings it in.
     */
    @Test
    fun `entity siblings named by a suffix are written beside the data class`() {
        assertEquals(
            "export interface CustomerSummary {\n    name: string;\n    orderCount: number;\n}\n",
            example.file("customer-summary.ts")
        )
    }

    /**
     * variant both lists and ignores example.unrepresentable; its successful build plus this
     * absence show that ignore wins.
     */
    @Test
    fun `an ignored namespace is not written`() {
        assertFalse(variant.dir.resolve("src/main/webapp/src/generated/invoice.ts").exists())
    }

    /**
     * The first run's settings sit on one line, split by Groovy's ';'. It must exit with 1 and
     * name the property. The skipping run drops amount and the total action. With
     * deriveEndpointFromControllerNamespace, the endpoint is the controller's package followed by
     * its name without Controller.
     */
    @Test
    fun `a type with no TypeScript form fails the build, or with skipErrors is left out`() {
        val failing = GradleRun("outputDir = file('generated'); dataClassNamespaces = ['example.unrepresentable']")
        assertEquals(1, failing.exitCode, failing.output)
        assertTrue("Cannot generate property 'amount' of example.unrepresentable.Invoice" in failing.output, failing.output)

        val skipping = GradleRun(
            """
            outputDir = file('generated')
            dataClassNamespaces = ['example.unrepresentable']
            controllerClassNamespaces = ['example.unrepresentable.api']
            skipErrors = true
            deriveEndpointFromControllerNamespace = true
            """
        )
        assertEquals(0, skipping.exitCode, skipping.output)
        assertEquals("export interface Invoice {\n    number: string;\n}\n", skipping.file("invoice.ts"))
        val resource = skipping.file("billing.ts")
        assertTrue("invoice(number: string): Promise<Invoice>" in resource, resource)
        assertFalse("total" in resource, resource)
        assertTrue("endpoint: 'example.unrepresentable.api.Billing'" in resource, resource)
    }

    /**
     * gone.ts comes from no class, so its absence shows that the folder was emptied before
     * writing.
     */
    @Test
    fun `a full run clears the output folder`() {
        assertFalse(example.dir.resolve("generated/gone.ts").exists())
    }

    /**
     * The listing is sorted because File.list gives no order. Exactly seven files means nothing
     * from example.unrepresentable and no file for the entity itself was written.
     */
    @Test
    fun `generic and byte array types, and kebab-case file names`() {
        assertEquals("export interface Page<T> {\n    items: T[];\n    total: number;\n}\n", example.file("page.ts"))
        assertTrue("picture: ArrayBuffer | null;" in example.file("order-item.ts"))
        assertEquals(
            listOf("customer-data.ts", "customer-summary.ts", "order-data.ts", "order-item.ts", "order-status.ts", "order.ts", "page.ts"),
            example.dir.resolve("generated").list()!!.sorted()
        )
    }
}
