<#ftl output_format="HTML" encoding="UTF-8">
<#--
    The compare report (HtmlCompareReportTask). HtmlCompareReportToPdfTask reads the saved page
    back with jsoup, so its layout is fixed: the first h1 is the publisher; the table cells
    alternate label and value (new file, old file, mode, pages, user, time, then the parameters);
    the first ul lists the differing pages as "第 N 页" links followed, in text modes, by the text
    "存在 N 处差异"; each page pair follows the element with id page_N, as two page_padding divs
    whose first child carries "padding: ..." and holds the page image (class page_image) and an
    svg whose root g is translated and holds one g with one path per difference.
-->
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>${compareMode}报告 - ${newFileName}</title>
<style>
    body { font-family: sans-serif; margin: 20px; color: #222; }
    h1 { font-size: 22px; }
    table { border-collapse: collapse; margin-bottom: 16px; }
    td { border: 1px solid #bbb; padding: 4px 8px; }
    td:nth-child(odd) { background: #f2f2f2; }
    .page_pair { display: flex; gap: 16px; margin-bottom: 24px; }
    .page_padding { border: 1px solid #ccc; background: #fff; }
    .page { position: relative; }
    .page_image { position: absolute; left: 0; top: 0; }
    .page svg { position: absolute; left: 0; top: 0; }
</style>
</head>
<body>
<h1>${publisherName!""}</h1>
<table>
    <tr><td>新版文件</td><td>${newFileName}</td><td>页数</td><td>${newFilePageCount}</td></tr>
    <tr><td>校次</td><td>${newFileProofVersion}</td><td>板块</td><td>${newFileComponentName}</td></tr>
    <tr><td>旧版文件</td><td>${oldFileName}</td><td>页数</td><td>${oldFilePageCount}</td></tr>
    <tr><td>校次</td><td>${oldFileProofVersion}</td><td>板块</td><td>${oldFileComponentName}</td></tr>
    <tr><td>比对方式</td><td>${compareMode}</td><td>比对页码</td><td>${comparePageNoList}</td></tr>
    <tr><td>比对人</td><td>${userName!""}</td><td>比对时间</td><td>${compareTime}</td></tr>
<#if compareParams?has_content>
    <tr><td>比对参数</td><td colspan="3">${compareParams}</td></tr>
</#if>
</table>
<h2>存在差异的页面: ${diffPageCount}</h2>
<ul>
<#list diffPageList as p>
    <li><a href="#page_${p.pageNo?c}">第 ${p.pageNo?c} 页</a><#if textMode> 存在 ${p.count?c} 处差异</#if></li>
</#list>
</ul>
<#list diffPageList as p>
<h3 id="page_${p.pageNo?c}">第 ${p.pageNo?c} 页</h3>
<div class="page_pair">
<#list p.pages as page>
<#if page??>
    <div class="page_padding"><div style="padding: ${page.padding}">
        <div class="page" style="width: ${page.width?c}px; height: ${page.height?c}px;">
            <img class="page_image" src="${page.prevImgUrl}" width="${page.width?c}" height="${page.height?c}">
            <svg xmlns="http://www.w3.org/2000/svg" width="${page.width?c}" height="${page.height?c}" viewBox="0 0 ${page.width?c} ${page.height?c}"><g transform="translate(${page.translate})"><#list page.diffShapes as s><g transform="${s.transform}"><path d="${s.pathData}" style="fill:${s.fill};fill-opacity:${s.fillOpacity};stroke:${s.stroke};stroke-opacity:${s.strokeOpacity};stroke-width:${s.strokeWidth}"/></g></#list></g></svg>
        </div>
    </div></div>
<#else>
    <div class="page_padding"><div style="padding: 0"></div></div>
</#if>
</#list>
</div>
</#list>
</body>
</html>
